package com.obvefen.space.util;

import com.galranex.forms.space.Space;

/**
 * Space layout helpers. Space.blocks is a bit set of the optional blocks shown besides the home
 * (main) block: {@link #LEFT_BLOCK} and {@link #BOTTOM_BLOCK}. A negative value means the details
 * are not loaded yet (Upgrade reloads them) and counts as no block shown.
 */
public class SpaceUtil {

    public static final int LEFT_BLOCK = 1;
    public static final int BOTTOM_BLOCK = 2;

    private static int bits(int blocks) {
        return blocks < 0 ? 0 : blocks;
    }

    public static boolean isShowLeftBlock(int blocks) {
        return (bits(blocks) & LEFT_BLOCK) != 0;
    }

    public static boolean isShowBottomBlock(int blocks) {
        return (bits(blocks) & BOTTOM_BLOCK) != 0;
    }

    public static int setShowLeftBlock(int blocks) {
        return bits(blocks) | LEFT_BLOCK;
    }

    public static int setHideLeftBlock(int blocks) {
        return bits(blocks) & ~LEFT_BLOCK;
    }

    public static int setShowBottomBlock(int blocks) {
        return bits(blocks) | BOTTOM_BLOCK;
    }

    public static int setHideBottomBlock(int blocks) {
        return bits(blocks) & ~BOTTOM_BLOCK;
    }

    /** The initial content of a new space's left block. */
    public static String getLeftContent(Space space) {
        return "<div class=\"space-left\"><p>Links and forms for " + escape(space.getName()) + "</p></div>";
    }

    /** The initial content of a new space's home block. */
    public static String getHomeContent(Space space) {
        return "<div class=\"space-home\"><h1>" + escape(space.getName()) + "</h1>"
                + "<p>Welcome. Edit this space to add content, forms and flows.</p></div>";
    }

    /** The initial content of a new space's bottom block. */
    public static String getBottomContent(Space space) {
        return "<div class=\"space-bottom\"></div>";
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
