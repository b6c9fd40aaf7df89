// Plain stand-in for the ads service's request: it keeps the test devices that the builder's b()
// adds.
package com.google.android.gms.ads;

import java.util.LinkedHashSet;
import java.util.Set;

public final class AdRequest
{
  private final Set<String> testDevices;

  private AdRequest(Set<String> testDevices)
  {
    this.testDevices = testDevices;
  }

  public Set<String> getTestDevices()
  {
    return testDevices;
  }

  public static final class Builder
  {
    private final Set<String> testDevices = new LinkedHashSet<>();

    public Builder b(String testDevice)
    {
      testDevices.add(testDevice);
      return this;
    }

    public AdRequest build()
    {
      return new AdRequest(testDevices);
    }
  }
}
