package com.gardanor.meteobellaria;

public final class BuildConfig {
  /** Whether debug mode was enabled when building. */
  public static final boolean DEBUG = false;
}
