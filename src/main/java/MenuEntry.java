/**
 * Holds one menu row: a label, its option strings, a selected index into them, a type code, and
 * parent and next links. Types 4, 6, 7 and 8 start disabled. setValue overwrites the selected
 * option string in place. Static per-type size and default tables sit beside it.
 */
public final
class MenuEntry {

    public MenuEntry parent;
    public MenuEntry next;
    public String label;
    public String[] values;
    public int selected;
    public int type;
    public boolean enabled = true;

    public MenuEntry(String label, String[] values, int typeIndex) {
        this.label = label;
        this.values = values;
        type = typeIndex;

        switch (typeIndex) {
        case 4:
        case 6:
        case 7:
        case 8:
            enabled = false;
            break;
        }
    }
    
    public static final int[] typeSizes = {1, 1, 2, 0, 1, 0, 0, 0, 1};

    public static final boolean[] typeDefaults = {true, true, true, false, true, false, false, false, true};

    public static int[] counts = new int[typeSizes.length];

    public final int count() {
        return values.length;
    }

    public final void setValue(String val) {
        values[selected] = val;
    }
}
