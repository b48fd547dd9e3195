package expo.modules.a6matrix;

public final class R {
  private R() {}
}
