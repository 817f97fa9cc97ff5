/*
 * Checks that LuaRecyclerAdapter hands counts, view types, view creation and binding to a Binder
 * and supplies default layout params, and that PageAdapter rehosts a page in each new holder.
 */
package mh.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void luaAdapterHandsEverythingToTheBinder() {
        final View plain = new View(context);
        final View sized = new View(context);
        sized.setLayoutParams(new ViewGroup.LayoutParams(40, 50));
        // A one-element array lets the anonymous binder record the bound position.
        final int[] bound = {-1};
        LuaRecyclerAdapter adapter = new LuaRecyclerAdapter(new LuaRecyclerAdapter.Binder() {
            public long getItemCount() { return 3; }
            // The binder returns long types; position 2 gives 20, which the adapter reports as an
            // int.
            public long getItemViewType(int pos) { return pos * 10L; }
            public View onCreateView(ViewGroup parent, int viewType) { return viewType == 0 ? plain : sized; }
            public void onBindView(View v, int pos) { assertSame(sized, v); bound[0] = pos; }
        });
        FrameLayout parent = new FrameLayout(context);

        assertEquals(3, adapter.getItemCount());
        assertEquals(20, adapter.getItemViewType(2));
        LuaRecyclerAdapter.Holder first = adapter.onCreateViewHolder(parent, 0);
        assertSame(plain, first.itemView);
        // The plain view had no layout params, so the adapter gives it match-parent width and
        // wrap-content height, while the sized view keeps its 40 × 50.
        assertEquals(RecyclerView.LayoutParams.MATCH_PARENT, plain.getLayoutParams().width);
        assertEquals(RecyclerView.LayoutParams.WRAP_CONTENT, plain.getLayoutParams().height);
        LuaRecyclerAdapter.Holder second = adapter.onCreateViewHolder(parent, 1);
        assertEquals(40, sized.getLayoutParams().width);
        assertEquals(50, sized.getLayoutParams().height);
        adapter.onBindViewHolder(second, 2);
        assertEquals(2, bound[0]);
    }

    @Test
    public void pageAdapterMovesAPageOutOfItsOldParent() {
        PageAdapter adapter = new PageAdapter();
        View page0 = new View(context), page1 = new View(context);
        adapter.add(page0);
        adapter.add(page1);
        FrameLayout parent = new FrameLayout(context);

        assertEquals(2, adapter.getItemCount());
        // Here the view type equals the position, so page 1 has type 1.
        assertEquals(1, adapter.getItemViewType(1));
        LuaRecyclerAdapter.Holder old = adapter.onCreateViewHolder(parent, 1);
        LuaRecyclerAdapter.Holder again = adapter.onCreateViewHolder(parent, 1);

        // Creating a second holder for the same page moves the page into the new wrapper and
        // leaves the old wrapper empty, because a view can have only one parent.
        assertEquals(0, ((ViewGroup) old.itemView).getChildCount());
        assertSame(again.itemView, page1.getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, again.itemView.getLayoutParams().width);
    }
}
