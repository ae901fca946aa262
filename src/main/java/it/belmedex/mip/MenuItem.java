/*
 * A sliding-menu entry that adds the full class name of the fragment it opens to a title and icon,
 * and is drawn with the menu row layout.
 */
package it.belmedex.mip;

import it.belmedex.mip.view.sectionlist.EntryItemStd;

public class MenuItem extends EntryItemStd{
    
    private String className;

    public MenuItem(String className, String title, int icon) {
        super(title, icon);
        this.className = className;
    }
    
    @Override
    public int getLayout() {
        return R.layout.slidingmenurow;
    }    
    
    public String className(){
        return className;
    }
    
    
}
