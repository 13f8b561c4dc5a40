/*
 * Shows an order summary in a RecyclerView: one row per product with its quantity and line price,
 * followed by summary rows. Which summary rows appear depends on the print service's fulfillment
 * type and on whether there is a positive discount. getItemCount decides how many rows exist and
 * clears a non-positive discount, and getItemViewType works out each row's role from its distance
 * to the end of the list, so the two must agree. The order is held in a static field shared by
 * every instance. updateOrderInfo copies freight, discount, tax and total from an Order and
 * redraws every row.
 */
package com.zenvatia.printicularandroid.screen.placeorder;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvaren.printicularsdk.model.jsonapi.LineItem;
import com.galvaren.printicularsdk.model.jsonapi.Order;
import com.galvaren.printicularsdk.model.jsonapi.PrintService;
import com.galvaren.printicularsdk.model.jsonapi.Product;
import com.galvaren.printicularsdk.model.jsonapi.Store;
import com.galvaren.printicularsdk.model.jsonapi.types.FulfillmentType;
import com.zenvatia.printicularandroid.R;
import com.zenvatia.printicularandroid.databinding.ItemOrderItemBinding;
import com.zenvatia.printicularandroid.model.PrinticularOrder;
import com.zenvatia.printicularandroid.settings.CurrencySettings;
import com.zenvatia.printicularandroid.util.GeneralUtils;
import com.zenvatia.printicularandroid.util.PrintServiceUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LineItemRvAdapter extends RecyclerView.Adapter<LineItemRvAdapter.LineItemViewHolder> {
    /**
     * Row roles returned by getItemViewType and dispatched in onBindViewHolder; the values only
     * need to be distinct.
     */
    private static final int ITEM_VIEW = 0;
    private static final int SAVINGS_VIEW = 1;
    private static final int FREIGHT_VIEW = 2;
    private static final int TAX_VIEW = 3;
    private static final int TOTAL_VIEW = 4;

    /**
     * Static, so each new adapter replaces the order seen by every existing instance.
     */
    private static PrinticularOrder sPrinticularOrder;

    /**
     * Insertion order sets the order of the product rows, and positions 0 to size-1 map to entries
     * in that order.
     */
    private final LinkedHashMap<Product, Integer> mProductQtyLinkedHashMap;
    /**
     * These four stay null until updateOrderInfo runs; null freight or tax makes those rows ask
     * for an address, and a null total makes the total row add up the prices itself.
     */
    private Double mFreight;
    private Double mDiscount;
    private Double mTax;
    private Double mTotalAfterDiscount;
    /**
     * Server line items, checked first for unit prices before the print service price is used.
     */
    private List<LineItem> mRawLineItems;

    public LineItemRvAdapter(PrinticularOrder printicularOrder, LinkedHashMap<Product, Integer> productQtyLinkedHashMap,  List<LineItem> rawLineItems) {
        sPrinticularOrder = printicularOrder;
        mProductQtyLinkedHashMap = productQtyLinkedHashMap;
        mRawLineItems = rawLineItems;
    }

    @Override
    public LineItemViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Every view type inflates the same layout, and the role only changes what the bind step
        // writes into it.
        ItemOrderItemBinding binding = ItemOrderItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new LineItemViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(final LineItemViewHolder holder, int position) {
        if (holder.getItemViewType() == ITEM_VIEW) {
            setUpItemView(holder, position);

        } else if (holder.getItemViewType() == SAVINGS_VIEW) {
            setUpSavingsView(holder, position);

        } else if (holder.getItemViewType() == FREIGHT_VIEW) {
            setUpFreightView(holder, position);

        } else if (holder.getItemViewType() == TAX_VIEW) {
            setUpTaxView(holder);

        } else if (holder.getItemViewType() == TOTAL_VIEW) {
            setUpTotalView(holder, position);
        }
    }


    private void setUpItemView(final LineItemViewHolder holder, int position) {
        // Keys and values are copied into lists on every bind and indexed by position; a
        // LinkedHashMap iterates both in the same insertion order, so one index pairs a product
        // with its quantity.
        Product product = new ArrayList<>(mProductQtyLinkedHashMap.keySet()).get(position);
        Integer qty = new ArrayList<>(mProductQtyLinkedHashMap.values()).get(position);
        double productPrice = 0;
        // A product with a null or empty name keeps a price of 0 and leaves the item text
        // unchanged.
        if (product.getName() != null && !product.getName().isEmpty()) {
            holder.mTvItem.setText(qty + " @ " + product.getShortDescription());
            // The line total is quantity times unit price, so 3 at 4.50 gives 13.5, which
            // getPriceString then formats.
            productPrice = qty * getProductPrice(holder.itemView.getContext(), sPrinticularOrder.getPrintService(), product, sPrinticularOrder.getStore());
        }
        holder.mTvTotal.setText(GeneralUtils.getPriceString(holder.itemView.getContext(), productPrice));
    }

    private void setUpSavingsView(final LineItemViewHolder holder, int position) {
        // mDiscount can only be non-null here if it is positive, because getItemCount sets any
        // other value to null.
        if (mDiscount != null) {
            holder.mTvItem.setText(R.string.savings);
            holder.mTvTotal.setText(GeneralUtils.getDiscountString(holder.itemView.getContext(), mDiscount));
            holder.mTvItem.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.material_red_900));
            holder.mTvTotal.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.material_red_900));
        }
    }

    private void setUpFreightView(final LineItemViewHolder holder, int position) {
        // Freight and tax rows exist only for delivery orders, which matches the two extra rows
        // counted in getItemCount.
        if (sPrinticularOrder.getPrintService().getFulfillmentType() == FulfillmentType.DELIVERY) {
            holder.mTvItem.setText(R.string.freight);
            if (mFreight == null) {
                holder.mTvTotal.setText(R.string.please_enter_address);
            } else {
                holder.mTvTotal.setText(GeneralUtils.getPriceString(holder.itemView.getContext(), mFreight));
            }
        }
    }

    private void setUpTaxView(final LineItemViewHolder holder) {
        CurrencySettings currencySettings = GeneralUtils.getCurrencySettings(holder.itemView.getContext());
        if (sPrinticularOrder.getPrintService().getFulfillmentType() == FulfillmentType.DELIVERY) {
            holder.mTvItem.setText(GeneralUtils.capitalize(currencySettings.getTaxName()));
            if (mTax == null) {
                holder.mTvTotal.setText(R.string.please_enter_address);
            } else {
                holder.mTvTotal.setText(GeneralUtils.getPriceString(holder.itemView.getContext(), mTax));
            }
        }

    }

    private void setUpTotalView(final LineItemViewHolder holder, int position) {
        // The sum starts with freight for delivery orders and adds each named product's quantity
        // times price; once the server total is known it replaces the whole sum, freight included,
        // so freight 5 and items 20 show 25 before updateOrderInfo and the order's total after it.
        Double total = 0.0;
        if (sPrinticularOrder.getPrintService().getFulfillmentType() == FulfillmentType.DELIVERY) {
            if (mFreight != null) {
                total += mFreight;
            }
        }
        if (mTotalAfterDiscount == null) {
            for (Map.Entry<Product, Integer> pair : mProductQtyLinkedHashMap.entrySet()) {
                if (pair.getKey().getName() != null && !pair.getKey().getName().isEmpty()) {
                    total += pair.getValue() * getProductPrice(holder.itemView.getContext(), sPrinticularOrder.getPrintService(), pair.getKey(), sPrinticularOrder.getStore());
                }
            }
        } else {
            total = mTotalAfterDiscount;
        }
        // The price is shown for pickup orders and for delivery orders whose freight is known and
        // not negative; otherwise the row asks for an address.
        if (!(sPrinticularOrder.getPrintService().getFulfillmentType() == FulfillmentType.DELIVERY) || !(mFreight == null || mFreight < 0)) {
            holder.mTvTotal.setText(GeneralUtils.getPriceString(holder.itemView.getContext(), total));
        } else {
            holder.mTvTotal.setText(R.string.please_enter_address);
        }
        // Only the total row gets 15sp bold text, the dark color and zero padding.
        holder.mTvItem.setTextSize(15);
        holder.mTvTotal.setTextSize(15);
        holder.mTvItem.setTypeface(holder.mTvItem.getTypeface(), Typeface.BOLD);
        holder.mTvTotal.setTypeface(holder.mTvTotal.getTypeface(), Typeface.BOLD);
        holder.mTvItem.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.material_light_black));
        holder.mTvTotal.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.material_light_black));
        holder.mLlItem.setPadding(0, 0, 0, 0);

        Context context = holder.itemView.getContext();
        CurrencySettings currencySettings = GeneralUtils.getCurrencySettings(holder.itemView.getContext());
        String currency = PrintServiceUtils.getCurrentCurrency(context, sPrinticularOrder);
        String taxCaption;
        // For pickup with tax paid in store, the caption uses the in-store tax string with the
        // currency; otherwise it formats the currency and tax name, and either result is then
        // prefixed with the total header.
        if (sPrinticularOrder.getPrintService().getFulfillmentType() == FulfillmentType.PICKUP && currencySettings.isTaxInStore()) {
            taxCaption = String.format(GeneralUtils.getCurrentLocale(context), context.getString(R.string.total_tax_in_store), currency);
        } else {
            String taxName = currencySettings.getTaxName();
            taxCaption = String.format(context.getString(R.string.total_tax), currency, taxName);
        }
        taxCaption = context.getString(R.string.total_header) + " " + taxCaption;
        holder.mTvItem.setText(taxCaption);
    }

    @Override
    public int getItemViewType(int position) {
        // Roles are counted back from the last position: delivery with a discount gives items,
        // freight, savings, tax, total; delivery without one drops savings; pickup gives items,
        // optional savings, total.
        if (sPrinticularOrder.getPrintService().getFulfillmentType() == FulfillmentType.DELIVERY) {
            if (mDiscount != null) {
                if (position == getItemCount() - 1) {
                    return TOTAL_VIEW;
                } else if (position == getItemCount() - 2) {
                    return TAX_VIEW;
                } else if (position == getItemCount() - 3) {
                    return SAVINGS_VIEW;
                } else if (position == getItemCount() - 4) {
                    return FREIGHT_VIEW;
                } else {
                    return ITEM_VIEW;
                }
            } else {
                if (position == getItemCount() - 1) {
                    return TOTAL_VIEW;
                } else if (position == getItemCount() - 2) {
                    return TAX_VIEW;
                } else if (position == getItemCount() - 3) {
                    return FREIGHT_VIEW;
                } else {
                    return ITEM_VIEW;
                }
            }
        } else {
            if (mDiscount != null) {
                if (position == getItemCount() - 1) {
                    return TOTAL_VIEW;
                } else if (position == getItemCount() - 2) {
                    return SAVINGS_VIEW;
                } else {
                    return ITEM_VIEW;
                }
            } else {
                if (position == getItemCount() - 1) {
                    return TOTAL_VIEW;
                } else {
                    return ITEM_VIEW;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // The base count is one row per product plus the total row, and a discount that is null or
        // not above 0 is set to null here. For example, 3 products with delivery and discount 5.0
        // give 3 + 1 + 1 + 2 = 7 rows: freight at 3, savings at 4, tax at 5 and total at 6.
        int itemCount = mProductQtyLinkedHashMap.size() + 1;

        if (mDiscount == null || !(mDiscount > 0)) {
            mDiscount = null;
        } else {
            itemCount += 1; // savings view
        }
        if (sPrinticularOrder.getPrintService().getFulfillmentType() == FulfillmentType.DELIVERY) {
            itemCount += 2; // tax and freight views
        }
        return itemCount;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * All four totals are replaced together and every row is rebound, because a discount change
     * can add or remove the savings row and shift the rows after it.
     */
    public void updateOrderInfo(Order order) {
        mFreight = order.getFreightTotal();
        mDiscount = order.getDiscount();
        mTax = order.getTaxTotal();
        mTotalAfterDiscount = order.getTotal();
        notifyDataSetChanged();
    }

    /**
     * The price comes from the first raw line item holding this same Product instance (compared by
     * reference, not equals), parsed from its unit price string, and a malformed string makes
     * parseDouble throw. Otherwise PrintServiceUtils supplies the price, and if that is null the
     * result is Integer.MAX_VALUE, that is 2147483647.0.
     */
    private double getProductPrice(Context context, PrintService printService, Product product, Store store) {
        if (mRawLineItems != null && !mRawLineItems.isEmpty()) {
            for (LineItem lineItem : mRawLineItems) {
                if (product == lineItem.getProduct()) {
                    return Double.parseDouble(lineItem.getUnitPrice());
                }
            }
        }
        Double price = PrintServiceUtils.getPrice(context, printService, product, store);
        if (price != null) {
            return price;
        } else {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Keeps the three views from the binding that the bind methods write to: the row container,
     * the label and the amount.
     */
    static class LineItemViewHolder extends RecyclerView.ViewHolder {
        TextView mTvItem;
        TextView mTvTotal;
        LinearLayout mLlItem;
        public LineItemViewHolder(ItemOrderItemBinding binding) {
            super(binding.getRoot());
            mLlItem=binding.llItem;
            mTvItem= binding.tvItem;
            mTvTotal= binding.tvTotal;
        }
    }
}
