package com.garsavan;

public final class R {

  private R() {
  }

  public static final class drawable {
    public static int profile_picture___logo = 0x7f080374;

    private drawable() {
    }
  }
}
