/*
 * A settings row that carries a category key along with its title. Its icon comes either from a
 * drawable resource id or from a file in the app's files directory under "icons/". It uses the
 * setuprow layout.
 */
package it.belmedex.mip.view;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import it.belmedex.mip.R;
import it.belmedex.mip.view.sectionlist.EntryItemStd;

import java.io.File;

public class SetupListItem extends EntryItemStd {
    private String cat;
    private String imgIcon;
    public SetupListItem(String cat,String title, int icon) {
        super(title,icon);
        this.cat = cat;
    }

    /**
     * Passing -1 makes the base class skip the resource icon; getView then loads the file named by
     * icon instead.
     */
    public SetupListItem(String cat,String title, String icon) {
        super(title,-1);
        this.cat = cat;
        this.imgIcon = icon;
    }
    @Override
    public int getLayout() {
        return R.layout.setuprow;
    }

    public String cat() {
        return cat;
    }
    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        // The base class fills the title and reuses or inflates the view. The file icon is then
        // set over it.
        View view = super.getView(inflater,convertView);
        if (imgIcon != null) {
            if (view != null) {
                ImageView icon = (ImageView) view.findViewById(R.id.icon);
                if (icon != null) {
                    File f = new File(view.getContext().getFilesDir(),"icons/"+imgIcon);
                    Drawable d = Drawable.createFromPath(f.getAbsolutePath());
                    icon.setImageDrawable(d);
                }
            }
        }
        return view;
    }

}
