public final class MenuEntry
{
    // where choosing an entry leads, beside the id of a menu
    public static final int BACK = -1;
    public static final int ACTION = -2;
    public int textId;
    public String text;
    public int value;
    public boolean visible = true;
    public int link;
}
