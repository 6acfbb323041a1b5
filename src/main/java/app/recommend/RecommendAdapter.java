/*
 * Presents a list of books as a long repeating run of cover images loaded with Glide, so scrolling
 * appears endless. getItemCount inflates the count, binding takes the position modulo the real
 * count, and getCenterIndex and getInitialPosition pick start positions near the middle. Taps
 * report the bound book through ItemClickListener.
 */
package app.recommend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.ractive.lesnouvellesesthetiques.R;

import com.bumptech.glide.Glide;

import app.store.BookCatalog.Book;

public class RecommendAdapter extends RecyclerView.Adapter<RecommendAdapter.RecommendViewHolder> {
    private final Context context;
    private final List<Book> items;
    private final int itemWidth;
    private final ItemClickListener listener;

    public class RecommendViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        public RecommendViewHolder(View itemView) {
            super(itemView);
            this.image = (ImageView) itemView.findViewById(R.id.image_recommend);
        }

        public void bind(int pos) {
            final Book book = RecommendAdapter.this.items.get(pos);
            // The application context keeps the load from being tied to an activity's lifecycle,
            // and each bind makes a new click listener for this position's book.
            Glide.with(RecommendAdapter.this.context.getApplicationContext()).load(book.getImageUrl(RecommendAdapter.this.itemWidth)).into(this.image);
            this.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecommendAdapter.this.listener.onItemClick(book);
                }
            });
        }

        public void recycle() {
            this.image.setImageBitmap(null);
        }
    }

    public interface ItemClickListener {
        void onItemClick(Book book);
    }

    public RecommendAdapter(Context context, List<Book> items, int itemWidth, ItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.itemWidth = itemWidth;
        this.listener = listener;
    }

    /**
     * Four full cycles before or after the middle. With 3 books and 999 positions, forward gives
     * 499 - 12 = 487 and backward gives 499 + 12 = 511.
     */
    public int getInitialPosition(boolean forward) {
        if (forward) {
            return (getItemCount() / 2) - (getRealCount() * 4);
        }
        return (getItemCount() / 2) + (getRealCount() * 4);
    }

    /**
     * Rounds the middle up to the next multiple of the real count, so the position binds the first
     * book: 3 books over 999 positions give 499 + 3 - 1 = 501. A middle that is already a multiple
     * moves up a full cycle.
     */
    public int getCenterIndex() {
        if (getItemCount() == 1) {
            return 0;
        }
        return (getItemCount() / 2) + getRealCount() - ((getItemCount() / 2) % getRealCount());
    }

    public int getRealCount() {
        List<Book> list = this.items;
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        if (getRealCount() <= 1) {
            return getRealCount();
        }
        // a large multiple of the real count so the list appears to loop endlessly
        int power = 1000;
        // Takes the largest multiple of the real count not above 1000 and removes one cycle when
        // it holds an even number of cycles. So 3 books give 999 (333 cycles), and 4 books go from
        // 1000 to 996.
        int power2 = power - (power % getRealCount());
        if ((power2 / getRealCount()) % 2 == 0) {
            power2 -= getRealCount();
        }
        return power2;
    }

    @Override
    public void onBindViewHolder(RecommendViewHolder holder, int position) {
        // The zero-count check keeps the modulo from dividing by zero.
        holder.bind((position == 0 || getRealCount() == 0) ? 0 : position % getRealCount());
    }

    @Override
    public RecommendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.components_item_recommend, parent, false);
        // A single item is not repeated, so its width is fixed to itemWidth.
        if (getRealCount() == 1) {
            ViewGroup.MarginLayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            lp.width = this.itemWidth;
            view.setLayoutParams(lp);
        }
        return new RecommendViewHolder(view);
    }

    @Override
    public void onViewRecycled(RecommendViewHolder holder) {
        holder.recycle();
        super.onViewRecycled(holder);
    }
}
