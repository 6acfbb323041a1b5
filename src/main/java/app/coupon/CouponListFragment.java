/*
 * Shows the coupon list in a single-column RecyclerView backed by a CouponAdapter with five rows.
 * A nested item decoration reads the theme's list divider drawable once. It reserves that
 * drawable's height below every row and paints the divider into that gap on each draw pass.
 */
package app.coupon;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import jp.ractive.lesnouvellesesthetiques.R;

public class CouponListFragment extends Fragment {
    public static CouponListFragment newInstance() {
        return new CouponListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opts the fragment into the host activity's options menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_common_recyclerview, container, false);

        // Five rows and no listener; the adapter derives every row from its position.
        couponAdapter = new CouponAdapter(
                getActivity().getApplicationContext(),
                5, null);

        // A span count of 1 lays the grid out as a plain vertical list.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(
                R.id.widget_recyclerview);
        RecyclerView.ItemDecoration decoration = new DividerItemDecoration(getContext());
        recyclerView.addItemDecoration(decoration);
        recyclerView.setAdapter(couponAdapter);
        recyclerView.setLayoutManager(layoutManager);

        return view;
    }

    public class DividerItemDecoration extends RecyclerView.ItemDecoration {

        /**
         * The theme attribute whose drawable is used as the divider.
         */
        private final int ATTRS[] = new int[] {
                android.R.attr.listDivider
        };

        private Drawable divider;

        public DividerItemDecoration(Context context) {
            // Resolves the divider from the current theme; recycle returns the TypedArray once the
            // drawable has been read.
            TypedArray a = context.obtainStyledAttributes(ATTRS);
            divider = a.getDrawable(0);
            a.recycle();
        }

        /**
         * Paints one divider per visible child, spanning the list width inside its padding. It
         * starts at the child's bottom plus its bottom margin and runs for the drawable's height.
         * For example, a child bottom of 200 with margin 8 and height 2 paints from 208 to 210.
         */
        public void drawVertical(Canvas c, RecyclerView parent) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
            // Reserves space below every item equal to the divider height, so the strip painted in
            // drawVertical falls in this gap rather than over the next row.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent) {
            // onDraw runs before the children are drawn, so the dividers sit beneath the item
            // views.
            drawVertical(c, parent);
        }

    }

    private CouponAdapter couponAdapter;
}
