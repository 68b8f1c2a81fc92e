package help.miaomiao.catdetect;

public final class R {
    private R() {}
}
