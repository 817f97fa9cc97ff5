/*
 * Serves a fixed list of page views, giving each position its own view type so RecyclerView
 * creates one holder per page. Each holder wraps its page in a new FrameLayout, and binding does
 * nothing.
 */
package mh.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** 分页用: 可变页集合, N 页 N 个 view type; View 只能挂一次,
    挂入前先从旧父容器摘下。 */
public class PageAdapter extends RecyclerView.Adapter<LuaRecyclerAdapter.Holder> {
    private final List<View> pages = new ArrayList<View>();

    /**
     * Adding a page does not notify the adapter.
     */
    public void add(View v) { pages.add(v); }

    @Override public int getItemCount() { return pages.size(); }
    /**
     * A unique type per page makes the holder for one page never reused at another position.
     */
    @Override public int getItemViewType(int pos) { return pos; }

    @Override public LuaRecyclerAdapter.Holder onCreateViewHolder(ViewGroup parent, int t) {
        FrameLayout wrap = new FrameLayout(parent.getContext());
        wrap.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View v = pages.get(t);
        // A view can have only one parent, so the page is detached from any earlier wrapper first.
        if (v.getParent() instanceof ViewGroup)
            ((ViewGroup) v.getParent()).removeView(v);
        wrap.addView(v, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return new LuaRecyclerAdapter.Holder(wrap);
    }

    /**
     * Left empty because the page view is fixed when the holder is created.
     */
    @Override public void onBindViewHolder(LuaRecyclerAdapter.Holder h, int pos) { }
}
