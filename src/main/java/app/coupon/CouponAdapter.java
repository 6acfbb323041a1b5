/*
 * Feeds a RecyclerView a fixed number of coupon rows. Each row's text is built from its position
 * alone, so no coupon data is held. Holders clear their code text when created and again when
 * recycled, so a row shows nothing until it is bound.
 */
package app.coupon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.ractive.lesnouvellesesthetiques.R;

class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.CouponViewHolder> {

    public CouponAdapter(
            Context context,
            int couponCount,
            CouponAdapterListener couponAdapterListener) {
        this.couponCount = couponCount;
    }

    @Override
    public void onBindViewHolder(CouponViewHolder holder, int position) {
        // The code is a fixed prefix plus the adapter position, so position 2 shows
        // "ABC-12345-DEFG-2".
        holder.codeText.setText("ABC-12345-DEFG-" + position);
    }

    @Override
    public CouponViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passing the parent with attachToRoot false applies the XML layout params and leaves
        // adding the view to RecyclerView.
        View view = inflater.inflate(R.layout.viewholder_coupon,
                parent, false);

        return new CouponViewHolder(view);
    }

    @Override
    public void onViewAttachedToWindow(CouponViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewRecycled(CouponViewHolder holder) {
        // Clearing before the holder goes back to the pool means a reused row never shows the
        // previous code before it is rebound.
        holder.clear();
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        // The count is final and set at construction, so the number of rows cannot change later.
        return couponCount;
    }

    public class CouponViewHolder extends RecyclerView.ViewHolder {

        private TextView codeText;

        public CouponViewHolder(View root) {
            super(root);

            this.codeText = (TextView) root.findViewById(R.id.text_code);
            // Starts the holder blank; text appears only through onBindViewHolder.
            this.clear();
        }

        public void clear() {
            codeText.setText(null);
        }
    }

    private final int couponCount;

    public interface CouponAdapterListener {
    }
}
