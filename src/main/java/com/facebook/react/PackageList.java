// The autolinked package list that React Native's Gradle plugin generates in an app build; this
// app links no third-party native packages, so only React Native's own main package is listed.
package com.facebook.react;

import android.app.Application;
import com.facebook.react.shell.MainReactPackage;
import java.util.ArrayList;
import java.util.Arrays;

public class PackageList {
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(new MainReactPackage(null)));
  }
}
