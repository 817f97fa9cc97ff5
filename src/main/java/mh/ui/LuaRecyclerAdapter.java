/*
 * Adapts RecyclerView to a Binder, forwarding count, view type, view creation and binding. The
 * Binder's long results are narrowed to int, and holders carry only the created view.
 */
package mh.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/** 给 Lua 用的轻量 Adapter：条目数、类型、建 View 和绑定都交给 Binder。 */
public class LuaRecyclerAdapter extends RecyclerView.Adapter<LuaRecyclerAdapter.Holder> {
    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View v) { super(v); }
    }
    public interface Binder {
        long getItemCount();
        long getItemViewType(int pos);
        View onCreateView(ViewGroup parent, int viewType);
        void onBindView(View v, int pos);
    }
    private final Binder binder;
    public LuaRecyclerAdapter(Binder b) { this.binder = b; }
    @Override public int getItemCount() { return (int) binder.getItemCount(); }
    @Override public int getItemViewType(int pos) { return (int) binder.getItemViewType(pos); }
    @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = binder.onCreateView(parent, viewType);
        // Views built without layout params get full width and content height.
        if (v.getLayoutParams() == null)
            v.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT));
        return new Holder(v);
    }
    @Override public void onBindViewHolder(Holder h, int pos) { binder.onBindView(h.itemView, pos); }
}
