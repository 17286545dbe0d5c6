package com.draranor;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
