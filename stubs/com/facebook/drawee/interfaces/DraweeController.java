// Stand-in for Fresco's DraweeController: what a SimpleDraweeView shows; attached when set.
package com.facebook.drawee.interfaces;

import com.facebook.drawee.view.SimpleDraweeView;

public interface DraweeController {
    void onAttach(SimpleDraweeView view);

    void onDetach();
}
