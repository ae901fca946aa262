/*
 * A section header row that only swaps in the setupsection layout; its view is built by
 * SectionItem.
 */
package it.belmedex.mip.view;

import it.belmedex.mip.R;
import it.belmedex.mip.view.sectionlist.SectionItem;

public class SetupListSection extends SectionItem {

    public SetupListSection(String title) {
        super(title);
    }

    @Override
    public int getLayout() {
        return R.layout.setupsection;
    }
}
