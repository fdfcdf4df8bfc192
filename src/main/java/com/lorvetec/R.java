package com.lorvetec;

public final class R {
  private R() {}
}
