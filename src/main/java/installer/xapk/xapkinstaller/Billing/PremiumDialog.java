/*
 * Shows a premium upgrade dialog whose button and price text reflect the user's premium state and
 * a localized price. onAttach obtains the shared PremiumManager, creates a CurrencyConverter and,
 * if no listener was set, adopts the parent fragment or the activity. onViewCreated wires the
 * views and starts converting a fixed 3.00 USD price. Conversion callbacks store convertedPrice on
 * the UI thread and call updateDialogUI, which chooses the texts; purchase requests and close
 * events are handed to OnPremiumActionListener.
 */
package installer.xapk.xapkinstaller.Billing;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.ProductDetails;
import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;

import installer.xapk.xapkinstaller.Model.ToastUtil;
import installer.xapk.xapkinstaller.R;

public class PremiumDialog extends DialogFragment {

    private static final String TAG = "PremiumDialog";

    private PremiumManager premiumManager;
    /**
     * May be null when newInstance received null; the upgrade button then stays disabled.
     */
    private ProductDetails premiumProductDetails;
    private CurrencyConverter currencyConverter;
    /**
     * Null until a conversion callback arrives; once set it takes precedence over the Play price
     * in updateDialogUI.
     */
    private String convertedPrice = null;

    public interface OnPremiumActionListener {
        void onActivatePremiumClicked(ProductDetails productDetails);
        void onDialogClosed();
    }

    private OnPremiumActionListener listener;

    /**
     * The details live in a plain field, not the arguments Bundle, so a dialog recreated by the
     * system starts without them.
     */
    public static PremiumDialog newInstance(@Nullable ProductDetails productDetails) {
        PremiumDialog dialog = new PremiumDialog();
        dialog.setPremiumProductDetails(productDetails);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.premium_dialog2, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view);
        convertCurrencyAndUpdateUI();
    }

    private void setupViews(View rootView) {

        ImageView premiumCrownGif = rootView.findViewById(R.id.premiumCrownGif);
        // Glide loads the drawable as an animated GIF; if that throws, the same resource is set as
        // a static image.
        if (getContext() != null && premiumCrownGif != null) {

            try {
                Glide.with(this)
                        .asGif()
                        .load(R.drawable.premium)
                        .into(premiumCrownGif);

            } catch (Exception e) {
                premiumCrownGif.setImageResource(R.drawable.premium);
            }
        }

        ImageView closeButton = rootView.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDialogClosed();
            }
            dismissAllowingStateLoss();
        });

        MaterialButton upgradeButton = rootView.findViewById(R.id.upgradeButton);
        upgradeButton.setOnClickListener(v -> handleActionButtonClick());

        // A tap on the root outside the container closes the dialog and notifies the listener,
        // just like the close button.
        rootView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDialogClosed();
            }
            dismissAllowingStateLoss();
        });

        View dialogContainer = rootView.findViewById(R.id.dialogContainer);
        if (dialogContainer != null) {
            // Consume clicks so they don't reach the root view and close the dialog
            dialogContainer.setOnClickListener(v -> {

            });
        }
    }

    private void convertCurrencyAndUpdateUI() {
        // When the view exists but the manager or activity is missing, the button becomes a
        // disabled "Loading..." placeholder and no conversion starts.
        if (getView() == null || premiumManager == null || getActivity() == null) {
            if (getView() != null) {
                MaterialButton upgradeButton = getView().findViewById(R.id.upgradeButton);
                if (upgradeButton != null) {
                    upgradeButton.setText("Loading...");
                    upgradeButton.setEnabled(false);
                }
            }
            return;
        }

        // Fixed base price; the product's own Play price shows only until a conversion result
        // arrives.
        double usdPrice = 3.00;

        // The converter may call back synchronously or from onPostExecute; runOnUiThread keeps the
        // field write and view updates on the UI thread. A failed fetch calls onConversionResult
        // and then onConversionError, so the USD-formatted text is replaced by the fixed "$3.00
        // USD" string.
        currencyConverter.convertAndFormat(usdPrice, new CurrencyConverter.CurrencyConversionListener() {
            @Override
            public void onConversionResult(String convertedAmount) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        convertedPrice = convertedAmount;
                        updateDialogUI();
                    });
                }
            }

            @Override
            public void onConversionError(String error) {

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        convertedPrice = "$3.00 USD";
                        updateDialogUI();
                    });
                }
            }
        });
    }

    private void updateDialogUI() {
        if (getView() == null || premiumManager == null || getActivity() == null) return;

        TextView statusText = getView().findViewById(R.id.premiumStatusText);
        MaterialButton upgradeButton = getView().findViewById(R.id.upgradeButton);
        TextView priceText = getView().findViewById(R.id.priceText);
        LinearLayout pricingSection = getView().findViewById(R.id.pricingSection);

        statusText.setText(premiumManager.getPremiumStatusText());

        // For a premium user the button is disabled with a fixed label, the price line is hidden
        // and the pricing section is shown.
        if (premiumManager.isPremium()) {
            upgradeButton.setText("Premium Active");
            upgradeButton.setEnabled(false);

            if (priceText != null) priceText.setVisibility(View.GONE);

            if (pricingSection != null) pricingSection.setVisibility(View.VISIBLE);

        } else {
            String actionButtonText;
            String priceDisplayText;

            // Example: a converted "€2.76" gives the button "Get Premium (€2.76)" and the line
            // "One-time payment: €2.76". Without one, but with a one-time offer, the Play price
            // appears on the button only.
            if (convertedPrice != null) {
                actionButtonText = "Get Premium (" + convertedPrice + ")";
                priceDisplayText = "One-time payment: " + convertedPrice;
            } else if (premiumProductDetails != null &&
                    premiumProductDetails.getOneTimePurchaseOfferDetails() != null) {
                String formattedPrice = premiumProductDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                actionButtonText = "Get Premium (" + formattedPrice + ")";
                priceDisplayText = null;
            } else {
                actionButtonText = "Get Premium";
                priceDisplayText = null;
            }

            upgradeButton.setText(actionButtonText);
            // Enabled whenever product details exist, even if the label came from the converter,
            // because the click passes those details on.
            upgradeButton.setEnabled(premiumProductDetails != null);

            if (priceText != null) {
                if (priceDisplayText != null) {
                    priceText.setText(priceDisplayText);
                    priceText.setVisibility(View.VISIBLE);
                } else {
                    priceText.setVisibility(View.GONE);
                }
            }

        }
    }

    private void handleActionButtonClick() {
        // No listener exists when none was set and neither the parent fragment nor the activity
        // implements the interface.
        if (premiumManager == null || listener == null) {
            ToastUtil.show("Action unavailable at the moment.");
            return;
        }

        if (!premiumManager.isPremium()) {
            if (premiumProductDetails != null) {
                listener.onActivatePremiumClicked(premiumProductDetails);
            } else {
                ToastUtil.show("Premium details not available. Please try again later.");
            }
        } else {
            ToastUtil.show("You are already a premium user!");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {

            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();

        if (window != null) {
            // requestFeature must precede setting the window content; DialogFragment adds the
            // inflated view later, so calling it here removes the title bar.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            // Transparent so only the inflated layout is drawn, without the default dialog
            // background.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public void setOnPremiumActionListener(OnPremiumActionListener listener) {
        this.listener = listener;
    }

    /**
     * Callable before or after the view exists; afterwards it reruns conversion so the button
     * becomes enabled with fresh texts.
     */
    public void setPremiumProductDetails(ProductDetails productDetails) {
        this.premiumProductDetails = productDetails;

        if (getView() != null && getActivity() != null) {
            convertCurrencyAndUpdateUI();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        premiumManager = PremiumManager.getInstance(context);
        currencyConverter = new CurrencyConverter(context);

        // A listener set explicitly wins; otherwise the parent fragment is checked before the host
        // activity.
        if (listener == null) {
            if (getParentFragment() instanceof OnPremiumActionListener) {
                listener = (OnPremiumActionListener) getParentFragment();
            } else if (getActivity() instanceof OnPremiumActionListener) {
                listener = (OnPremiumActionListener) getActivity();
            }
        }
    }
}
