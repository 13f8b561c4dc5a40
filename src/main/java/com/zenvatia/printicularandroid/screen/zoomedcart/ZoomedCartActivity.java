/*
 * Shows one cart order item as horizontally paged images with a "position of total" counter, a
 * delete button and, for gift items, an HTML long description. onCreate only wires the views and
 * reads the intent extras. onResume looks up the item in the shared sPrinticularOrder by the
 * passed index and builds a new adapter each time. Scroll callbacks and a posted runnable keep the
 * counter in step with the first visible page. Deleting removes the item from the shared order
 * list and closes the screen.
 */
package com.zenvatia.printicularandroid.screen.zoomedcart;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.zenvatia.photokit.models.DesignerPrintsPhoto;
import com.zenvatia.printicularandroid.R;
import com.zenvatia.printicularandroid.databinding.ActivityZoomedCartBinding;
import com.zenvatia.printicularandroid.model.OrderItem;
import com.zenvatia.printicularandroid.screen.DynamicLinkActivity;
import com.zenvatia.printicularandroid.util.FixedProductUtils;

import java.util.Locale;

public class ZoomedCartActivity extends DynamicLinkActivity {
    private ActivityZoomedCartBinding binding;
    /**
     * Intent extra key holding the item's index in sPrinticularOrder's item list; it reads as 0
     * when absent.
     */
    public static final String IMAGE_POSITION = "com.galvaren.photomailjoy.imagelocation";
    /**
     * Intent extra key whose value is handed straight to the adapter; it reads as false when
     * absent.
     */
    public static final String SHOW_DESIGNER_PRINT_PREVIEW = "com.galvaren.photomailjoy.showdesignerprintpreview";

    private int orderItemPosition = 0;
    private OrderItem orderItem;
    private boolean shouldShowDesignerPrintPreview;


    RecyclerView mRvZoomedImages;
    Toolbar mToolbar;
    ImageButton mDelete;

    TextView mImageCounter;
    ZoomedCartItemsRvAdapter mZoomedCartItemsRvAdapter;

    TextView longDescription;

    @Override
    protected String getAnalyticsName() {
        return "ZoomedCartScreen";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skips all view setup while the base activity's readiness flag is false.
        if (!mIsAppReady) {
            return;
        }

        binding = ActivityZoomedCartBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        mRvZoomedImages = binding.rvCartZoomedImage;
        mToolbar = binding.layoutToolbar.cartToolbar;
        mDelete = binding.layoutToolbar.btnDelete;
        mDelete.setOnClickListener(view -> onClickDeleteBtn());
        mImageCounter = binding.tvCartZoomedImageCounter;
        longDescription = binding.textViewLongDescription;

        orderItemPosition = getIntent().getIntExtra(IMAGE_POSITION, 0);

        shouldShowDesignerPrintPreview = getIntent().getBooleanExtra(SHOW_DESIGNER_PRINT_PREVIEW, false);

        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The pager snap makes each fling settle on exactly one image, so the first visible
        // position matches the page the user sees.
        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(mRvZoomedImages);

        mRvZoomedImages.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Runs on every scroll step, not only when scrolling settles, so the counter
                // changes as soon as a new page becomes the first visible one.
                setImageCounterText();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        //set adapter
        orderItem = sPrinticularOrder.getOrderItems().get(orderItemPosition);
        // A designer print whose original photo has no related photos has nothing to page through,
        // so the screen closes instead. The cast assumes a designer print's original photo is
        // always a DesignerPrintsPhoto.
        if(orderItem.isDesignerPrint() && ((DesignerPrintsPhoto)orderItem.getOriginalPhoto()).getRelatedPhotos().isEmpty()){
            //we receive an empty designer print
            finish();
            return;
        }

        mZoomedCartItemsRvAdapter = new ZoomedCartItemsRvAdapter(orderItem, shouldShowDesignerPrintPreview);
        mRvZoomedImages.setAdapter(mZoomedCartItemsRvAdapter);
        mRvZoomedImages.setHasFixedSize(true);
        // Posted so the counter is computed after the RecyclerView lays out the new adapter;
        // before layout, findFirstVisibleItemPosition reports NO_POSITION (-1).
        mRvZoomedImages.post(this::setImageCounterText);

        if (orderItem != null && FixedProductUtils.Companion.isGiftOrderItem(orderItem)) {
            //show long description for gift products
            longDescription.setVisibility(View.VISIBLE);
            // Only the first line item's product supplies the text, and Html.fromHtml turns its
            // markup into styled text.
            longDescription.setText(Html.fromHtml(orderItem.getLineItems().get(0).getProduct().getLongDescription()));
        } else {
            longDescription.setVisibility(View.GONE);
        }
    }

    /**
     * List.remove(Object) removes the first element equal to the item, so later items shift down
     * one index; nothing happens if onResume has not yet set an item.
     */
    public void onClickDeleteBtn() {
        if (orderItem == null) {
            return;
        }
        sPrinticularOrder.getOrderItems().remove(orderItem);
        finish();
    }

    /**
     * Returns null for any layout manager that is not a LinearLayoutManager, which turns the
     * counter update into a no-op.
     */
    private Integer getRecyclerViewPosition() {
        RecyclerView.LayoutManager layoutManager = mRvZoomedImages.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        } else {
            return null;
        }
    }

    private void setImageCounterText() {
        Integer recyclerViewPosition = getRecyclerViewPosition();
        if (recyclerViewPosition == null) {
            return;
        }
        int imageCount = mZoomedCartItemsRvAdapter.getItemCount();
        // Converts the zero-based position to one-based: first visible index 2 with 5 images fills
        // image_count with 3 and 5.
        mImageCounter.setText(String.format(Locale.getDefault(), getString(R.string.image_count), recyclerViewPosition + 1, imageCount));
    }
}
