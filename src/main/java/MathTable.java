public final class MathTable
{
    private static final int[] sines = new int[1024];

    static {
        for (int i = 0; i < 1024; ++i) {
            sines[i] = (int)Math.round(Math.sin(Math.PI * i / 512) * 65536);
        }
    }

    // The sine of a / 1024 of a full turn, scaled by 65536.
    public static final int sin(final int a) {
        return sines[a & 1023];
    }
}
