/*
 * Shows one part's details: price, dealer price, part number, texts, image, stock state and an
 * add-to-cart button. onCreate takes the part from the argument model: the original part of a
 * PartDetailsModel, or the first item of a SupersessionModel. onCreateView keeps the inflated view
 * and calls setupViews, which finds the views, fills them from the part and finally calls
 * setStockStates. updateViews swaps in a new part and runs setupViews again on the same view, so
 * it needs onCreateView to have run first. When the model was opened from the cart, an editable
 * comment field writes back into ShoppingCartModel. Adding to the cart is passed to the activity
 * through OnAddToCartListener.
 */
package com.obnefen.etkamobile.ui.catalog.partDetails;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.BaseModel;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartEntry;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartModel;
import com.obnefen.etkamobile.data.model.catalog.PartDetailsModel;
import com.obnefen.etkamobile.data.model.catalog.SupersessionModel;
import com.obnefen.etkamobile.data.model.catalog.illustration.Position;
import com.obnefen.etkamobile.data.model.settings.SessionModel;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.util.Utils;

/**
 * A simple {@link Fragment} top subclass.
 * Use the {@link PartInfoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PartInfoFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * The keys are shared between newInstance and onCreate; the model is stored as a Serializable.
     */
    private static final String ARG_MODEL = "param2";

    /**
     * Set in onCreate and again in updateViews. Every setupViews and setStockStates step reads it,
     * so it must not be null once the view is built.
     */
    private Position part;
    private BaseModel partModel;
    private int mParam1;
    /**
     * The inflated layout. setupViews and setStockStates look up all their views through it.
     */
    private View view;
    /**
     * Holds the view references found by setupViews, which setStockStates reuses later, so
     * setupViews must run before setStockStates.
     */
    public  PartViewProperties partViewProperties = new PartViewProperties();
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     */
    public static PartInfoFragment newInstance(int param1, BaseModel model) {
        PartInfoFragment fragment = new PartInfoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        args.putSerializable(ARG_MODEL, model);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(ARG_PARAM1);
            partModel = (BaseModel) getArguments().getSerializable(ARG_MODEL);
            // Any model that is neither type leaves part unset.
            if(partModel instanceof PartDetailsModel) {
                this.part = ((PartDetailsModel) partModel).getOriginalPart();
            } else if(partModel instanceof SupersessionModel) {
                this.part = ((SupersessionModel) partModel).getItem(0);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_part_info, container, false);
        view = fragmentView;

        setupViews();


        return fragmentView;
    }

    /**
     * Fills all the layout fields with data.
     */
    private void setupViews() {

        partViewProperties.textViewPartLocation = view.findViewById(R.id.TextViewPartLocation);
        partViewProperties.textViewStockState = view.findViewById(R.id.TextViewPartStockState);
        partViewProperties.textViewDealerPrice = view.findViewById(R.id.TextViewPartDealerPrice);
        partViewProperties.stateLayoutDepot = view.findViewById(R.id.stateLayout);
        partViewProperties.dealerPriceTitle = view.findViewById(R.id.TextViewPartDealerPriceTitle);

        // The "DealerPrice" preference defaults to false, which hides the dealer price.
        // setStockStates checks the same flag again and also fills in the value.
        boolean allowDealerPrice = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("DealerPrice", false);
        if(allowDealerPrice){
            partViewProperties.dealerPriceTitle.setVisibility(View.VISIBLE);
            partViewProperties.textViewDealerPrice.setVisibility(View.VISIBLE);
        } else {
            partViewProperties.dealerPriceTitle.setVisibility(View.GONE);
            partViewProperties.textViewDealerPrice.setVisibility(View.GONE);
        }

        // Cart mode casts part to ShoppingCartEntry, so the model's original part must be a cart
        // entry whenever isCalledFromCart is true. The read-only comment text is hidden, and the
        // editable field is used instead.
        if(partModel instanceof PartDetailsModel && ((PartDetailsModel) partModel).isCalledFromCart()) {
            final TextView comment = view.findViewById(R.id.textViewPartComment);
            partViewProperties.editTextPartComment = view.findViewById(R.id.editTextPartComment);
            comment.setVisibility(View.GONE);

            // Only the Done action saves the text to the cart and hides the keyboard. Returning
            // true consumes every editor action, including the ones that save nothing.
            partViewProperties.editTextPartComment.setOnEditorActionListener((v, actionId, event) -> {
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    ShoppingCartModel.INSTANCE.setComment((ShoppingCartEntry)part, partViewProperties.editTextPartComment.getText().toString());
                    ((BaseActivity)getActivity()).hideSoftKeyBoard();
                }

                return true;
            });

            // A non-empty retained comment wins over the one stored in the cart entry. For
            // example, retained "urgent" with stored "blue" shows "urgent"; with nothing retained,
            // "blue" is shown. getComment must not return null here.
            if(((PartDetailsModel) partModel).getRetainedComment() != null &&
                    !((PartDetailsModel) partModel).getRetainedComment().isEmpty()) {
                partViewProperties.editTextPartComment.setText(((PartDetailsModel) partModel).getRetainedComment());
            } else if(!((ShoppingCartEntry)part).getComment().isEmpty()){
                partViewProperties.editTextPartComment.setText(((ShoppingCartEntry)part).getComment());
            }
        }

        partViewProperties.buttonAdd = view.findViewById(R.id.buttonAdd);
        // For an orderable part, a tap asks the activity to add the part to the cart, and only if
        // the activity implements OnAddToCartListener. A long press shows the add-to-cart hint as
        // a snackbar.
        if (part.isOrderable()) {
            partViewProperties.buttonAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() instanceof OnAddToCartListener) {
                        ((OnAddToCartListener) getActivity()).addToCart(part);
                    }
                }
            });

            partViewProperties.buttonAdd.setOnLongClickListener(v -> {
                Utils.snackLong(getString(R.string.textAddToCart), getActivity().findViewById(android.R.id.content));
                return true;
            });

            //Mark button red if there is a supersession for this part
            if(part.hasSupersession()){
                // The tint is applied only when a supersession exists. No branch resets it, so a
                // tint set earlier stays after updateViews.
                partViewProperties.buttonAdd.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.etkatheme_color_warning_red)));
            }
        }
        else {
            // A part that cannot be ordered gets a disabled button made INVISIBLE, which keeps its
            // space in the layout.
            partViewProperties.enableButton(false);
        }

        TextView partTextViewPrice = view.findViewById(R.id.TextViewPartPrice);
        if(part.isPriceAboveZero()) {
            // The price is trimmed and then joined to the currency with a space. For example, "
            // 12.50 " and "EUR" give "12.50 EUR"; the decimal point is kept here, unlike the
            // dealer price.
            partTextViewPrice.setText(part.getPrice().trim() + " " + part.getCurrency());
        } else {
            // invalid price
            partTextViewPrice.setText(getString(R.string.textNoValidValue));
        }

        TextView partTextViewPartNumber = view.findViewById(R.id.TextViewPartNumber);

        // Falls back from the actual formatted number, to the formatted number, to the raw part
        // number, skipping values that are null or empty. The prefix is then put directly in front
        // of the chosen number.
        String completeNumber = part.getActualFormattedTnr();
        if(completeNumber == null || completeNumber.isEmpty()){
            completeNumber = part.getFormattedPartnumber();
        }
        if(completeNumber == null || completeNumber.isEmpty()){
            completeNumber = part.getPartNumber();
        }
        partTextViewPartNumber.setText(part.getPrefix() + completeNumber);

        TextView partTextViewName = view.findViewById(R.id.textViewPartFullName);
        partTextViewName.setText(part.getNameJoined());

        TextView partTextViewModel = view.findViewById(R.id.textViewPartModel);
        partTextViewModel.setText(part.getModelJoined());

        TextView partTextViewRemark = view.findViewById(R.id.textViewPartRemark);
        partTextViewRemark.setText(part.getNoticeJoined());

        TextView partTextViewQuantity = view.findViewById(R.id.textViewPartQuantity);
        partTextViewQuantity.setText(part.getQuantityNeededJoined());

        ImageView imageViewPart = view.findViewById(R.id.imageViewPart);
        if (!part.getImageUrl().isEmpty()) {
            String imageUrl = part.getImageUrl();
            // Any URL without "http" in it is treated as relative to the session base URL. For
            // example, "/img/p.png" becomes the base URL followed by "/img/p.png".
            if(!imageUrl.contains("http"))
                imageUrl = SessionModel.INSTANCE.getCompleteBaseUrl() + imageUrl;
            Utils.loadBitmapAsync(getActivity(), imageUrl, bitmap -> {
                Utils.setImageOrPlaceholder(bitmap, imageViewPart, getActivity());
                // The fullscreen click handler is attached only after the bitmap callback runs. It
                // shows the currently displayed bitmap in a new ImageView, and only when the
                // drawable is a BitmapDrawable.
                imageViewPart.setOnClickListener(v -> {
                    if (!part.getImageUrl().isEmpty() && imageViewPart.getDrawable() instanceof BitmapDrawable) {
                        Bitmap b = ((BitmapDrawable)imageViewPart.getDrawable()).getBitmap();
                        if(b != null) {
                            ImageView newImgView = new ImageView(getActivity());
                            newImgView.setImageBitmap(b);
                            Utils.showFullscreenImage(newImgView, getActivity());
                        }
                    }
                });
            });
        } else {
            // An empty image URL shows the placeholder right away, with no loading and no click
            // handler.
            Utils.setImageOrPlaceholder(null, imageViewPart, getActivity());
        }
        // Runs last because it uses the partViewProperties views found at the top of this method.
        setStockStates();
    }

    /**
     * Fills all the layout with data again. If something is found(correct arguments and inflater)
     *
     * @param baseModel model with part with which the layout should be updated
     */
    public void updateViews(BaseModel baseModel) {
        // Only part changes here; partModel keeps the argument model, so the cart-comment branch
        // in setupViews still follows the original model.
        if(baseModel instanceof PartDetailsModel) {
            this.part = ((PartDetailsModel) baseModel).getOriginalPart();
        } else if(baseModel instanceof SupersessionModel) {
            this.part = ((SupersessionModel) baseModel).getItem(0);
        }

        setupViews();
    }

    /**
     * Sets the stock states of the part
     */
    public void setStockStates() {
        // Location and stock state are shown as text taken directly from the part.
        partViewProperties.textViewPartLocation.setText(part.getLocation());
        partViewProperties.textViewStockState.setText(part.getStockState());
        boolean allowDealerPrice = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("DealerPrice", false);
        if(allowDealerPrice) {
            partViewProperties.dealerPriceTitle.setVisibility(View.VISIBLE);
            partViewProperties.textViewDealerPrice.setVisibility(View.VISIBLE);

            // When the dealer price is above zero, it is trimmed, a space and the currency are
            // appended, and then every dot in the result becomes a comma. For example, "12.50"
            // with "EUR" gives "12,50 EUR".
            String dealerPrice = part.getDealerPrice().trim();
            if(part.isDealerPriceAboveZero()) {
                dealerPrice += " " + part.getCurrency();
                dealerPrice = dealerPrice.replace(".", ",");
                partViewProperties.textViewDealerPrice.setText(dealerPrice);
            } else {
                // invalid dealerPrice
                partViewProperties.textViewDealerPrice.setText(getString(R.string.textNoValidValue));
            }
        } else {
            partViewProperties.dealerPriceTitle.setVisibility(View.GONE);
            partViewProperties.textViewDealerPrice.setVisibility(View.GONE);
        }

        ImageView availabilityImageView = partViewProperties.stateLayoutDepot.findViewById(R.id.imageViewPartDepotState);

        // Maps the depot state to a traffic-light icon: gray for not available, red for not in
        // depot, yellow for insufficient, green for sufficient, and gray with an exclamation mark
        // for another depot. A state not listed here leaves the current background unchanged.
        switch(part.getDepotState()) {
            case FUNCTION_NOT_AVAILABLE:
                availabilityImageView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_trafficlight_gray_24));
                break;
            case NOT_IN_DEPOT:
                availabilityImageView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_trafficlight_red));
                break;
            case INSUFFICIENT_DEPOT:
                availabilityImageView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_trafficlight_yellow));
                break;
            case SUFFICIENT_DEPOT:
                availabilityImageView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_trafficlight_green));
                break;
            case OTHER_DEPOT:
                availabilityImageView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_trafficlight_gray_exclam_24));
                break;
        }
    }

    /**
     * Holds references to the views that setupViews finds and that setStockStates and enableButton
     * later use; the fields are public.
     */
    public static class PartViewProperties {
        public EditText editTextPartComment;
        public TextView dealerPriceTitle;
        public TextView textViewPartLocation;
        public TextView textViewStockState;
        public TextView textViewDealerPrice;
        public RelativeLayout stateLayoutDepot;
        public Button buttonAdd;
        public PartViewProperties(){}

        /**
         * true makes the button enabled and VISIBLE, while false makes it disabled and INVISIBLE.
         * buttonAdd must already be set by setupViews.
         */
        public void enableButton(boolean enable) {
            this.buttonAdd.setEnabled(enable);
            if(enable)
                this.buttonAdd.setVisibility(View.VISIBLE);
            else
                this.buttonAdd.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * This interface must be implemented by activities that contain this fragment to automatically
     * add the part to the shopping cart
     */
    public interface OnAddToCartListener {
        /**
         * Receives the part currently shown, taken from the field at click time, so it reflects
         * the latest updateViews.
         */
        void addToCart(Position part);
    }
}
