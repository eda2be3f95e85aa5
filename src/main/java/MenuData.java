public final class MenuData
{
    public MenuEntry[] entries;
    public int selected;
    // the index of the entry chosen last
    public int state;
    public int returnMenu;
    public int parentId;
}
