/*
 * Plain holder for one list entry: a tag, an icon resource id and three colour ints. The
 * constructor sets them and the getters read them back; tag and iconRes are also public, non-final
 * fields.
 */
package fenrinix.fastchat;

public class SampleItem {

    public String tag;
    public int iconRes;
    private int hexColor;
    private int btnColor;
    private int textColor;

    public SampleItem(String tag, int iconRes, int hexColor, int btnColor, int textColor) {
        this.tag = tag;
        this.iconRes = iconRes;
        this.hexColor = hexColor;
        this.btnColor = btnColor;
        this.textColor = textColor;
    }

    public String getTag() {
        return tag;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getHexColor() {
        return hexColor;
    }

    public int getBtnColor() {
        return btnColor;
    }

    public int getTextColor() {
        return textColor;
    }
}
