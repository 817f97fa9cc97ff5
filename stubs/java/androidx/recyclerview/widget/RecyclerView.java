/*
 * Stand-in for androidx.recyclerview.widget.RecyclerView (AndroidX RecyclerView library), which
 * no registry reachable here serves. It holds only what mh.ui.LuaRecyclerAdapter and
 * mh.ui.PageAdapter use: Adapter with its four methods, ViewHolder.itemView and LayoutParams.
 * In the app the real library takes its place.
 */
package androidx.recyclerview.widget;

import android.view.View;
import android.view.ViewGroup;

public class RecyclerView {

    public abstract static class Adapter<VH extends ViewHolder> {
        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);
    }

    public abstract static class ViewHolder {
        public final View itemView;

        /**
         * A null itemView is simply stored here, unlike AndroidX, whose ViewHolder constructor
         * throws IllegalArgumentException.
         */
        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
