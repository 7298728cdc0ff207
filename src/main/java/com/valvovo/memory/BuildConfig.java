package com.valvovo.memory;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
