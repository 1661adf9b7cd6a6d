// Stand-in for AdMob's AdRequest (an ad service is not rebuilt here): the test devices a load is
// made for.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest
{
  final List<String> testDevices;

  AdRequest(List<String> testDevices)
  {
    this.testDevices = testDevices;
  }

  public static final class Builder
  {
    final List<String> testDevices = new ArrayList<String>();

    public Builder addTestDevice(String deviceId)
    {
      testDevices.add(deviceId);
      return this;
    }

    public AdRequest build()
    {
      return new AdRequest(new ArrayList<String>(testDevices));
    }
  }
}
