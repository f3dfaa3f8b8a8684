package com.VelveLia.BirthdayParty.resources;

/** Wrapper class that holds all resource classes */
public final class R {

  private R() {
    // do not call
  }

  /** Wrapper class for the drawable directory */
  public static final class drawable {

    public static final int notificationback = 0x7f080095;

    private drawable() {
      // do not call
    }
  }
}
