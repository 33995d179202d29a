/*
 * Builds one home-screen tile from a Widget. It inflates a fixed layout and uses the linked
 * structure's permission to decide whether the tile is shown. A shown tile gets a colour or
 * background image, an icon or image, and a localised label with an optional item count. Image and
 * icon sizes are computed in runnables posted to the layout, so they run after it has been
 * measured. A tap runs the widget URI's action with the URI parameters. A hidden tile leaves
 * context and widget unset, so later counter refreshes leave its label unchanged.
 */
package com.elvotia.core.customisation;

import android.content.Context;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.customisation.dao.LabelDAO;
import com.elvotia.core.customisation.model.ElvotiaURI;
import com.elvotia.core.customisation.model.Label;
import com.elvotia.core.customisation.model.Widget;
import com.elvotia.core.data.dao.PermissionDAO;
import com.elvotia.core.data.model.Permission;
import com.elvotia.core.data.repositories.DocumentRepository;
import com.joanzapata.iconify.widget.IconTextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.reactivex.annotations.NonNull;

import java.util.Map;

import org.koin.java.standalone.KoinJavaComponent;

import timber.log.Timber;

public class CustomWidgetLayout extends RelativeLayout implements View.OnClickListener {
    /**
     * Null when the tile is hidden by permission; refreshLabelWithTargetInfo then only applies an
     * explicit label.
     */
    private Widget widget;
    private IAction action;
    private Map<String, String> parameters;
    private TextView labelView;
    private Context context;
    private ConstraintLayout layout;
    /**
     * Localised label value, kept so each counter refresh can rebuild "label (count)"; null when
     * no label was found.
     */
    private String labelText;

    public CustomWidgetLayout(Context context) {
        super(context);
    }

    @SuppressWarnings("deprecation")
    public CustomWidgetLayout(final Context context, final Widget widget, int resourcePosition) {
        super(context, null);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_widget_layout, this, true);
        labelView = findViewById(R.id.custom_widget_label);

        ElvotiaURI uri = widget.getUri();
        this.action = uri.getAction();
        this.parameters = uri.getParameters();
        // Only a URI with parameters goes through the permission check; a URI without parameters
        // is always displayed.
        if (!parameters.isEmpty()) {
            Permission permission = null;
            if (parameters.containsKey("id_structure")) {
                // get the permission of the linked structure
                try {
                    Long structureId = Long.parseLong(parameters.get("id_structure"));
                    permission = PermissionDAO.getInstance().findByResourceId(structureId);
                } catch (final Exception e) {
                    Timber.e(e,"%s while CustomWidgetLayout()" ,e.getClass().getName());
                    permission = new Permission();
                    permission.setRead(false);
                    permission.setWrite(false);
                }
            }

            boolean displayWidget = true;
            // A tile needs both read and write; a null permission, from a missing id_structure key
            // or a lookup that returned null, keeps the tile.
            if (permission != null && (!permission.isRead() || !permission.isWrite())) {
                displayWidget = false;
            }

            if (!displayWidget) {
                labelView.setVisibility(View.GONE);
                FrameLayout clickCatcher = findViewById(R.id.click_catcher);
                if (clickCatcher != null) {
                    clickCatcher.setEnabled(false);
                }
                // Returning here skips field setup and the click listener, leaving an empty tile
                // with its click catcher disabled.
                return;
            }
        }

        this.context = context;
        this.widget = widget;
        layout = findViewById(R.id.custom_widget_layout);

        // Fully transparent default, kept when the widget colour cannot be parsed.
        int color = Color.parseColor("#00000000");
        try {
            color = Color.parseColor(widget.getColor());
        } catch (RuntimeException ignore) {
            Timber.i(ignore);
        }
        layout.setBackgroundColor(color);

        LinearLayout visualLayout = findViewById(R.id.custom_widget_visual_layout);
        final View visualView;
        if (!TextUtils.isEmpty(this.widget.getBackground())) {
            // A background image replaces the widget colour with the light grey background.
            layout.setBackgroundColor(ContextCompat.getColor(this.context, R.color.activities_background_light_grey));

            int margin = (int) getResources().getDimension(R.dimen.custom_home_page_no_spacing);
            visualLayout.setPadding(margin, margin, margin, margin);
            // display the background
            final ImageView capturedImage = new ImageView(this.context);
            visualView = capturedImage;
            // Posted so the layout's width and height are measured first; if either is still 0 the
            // image loads without resizing.
            layout.post(() -> {
                int layoutHeight = layout.getHeight();
                int layoutWidth = layout.getWidth();
                RequestCreator picasso = Picasso.with(this.context).load(this.widget.getBackground());
                if (layoutWidth > 0 && layoutHeight > 0) {
                    picasso.resize(layoutWidth, layoutHeight).centerCrop();
                }
                picasso.into(capturedImage);
            });
        } else if (this.widget.getIconValue() != null) {
            // display icon or image
            if (this.widget.getIconType() != null && this.widget.getIconType().equals(Widget.Companion.getWIDGET_ICON_TYPE_IMAGE())) {
                final ImageView capturedImage = new ImageView(this.context);
                visualView = capturedImage;
                layout.post(() -> {
                    // Uses the space left under the label; for example a 400x300 layout with a
                    // 60px label gives resize(200, 120).
                    int layoutHeight = layout.getHeight() - labelView.getHeight();
                    int layoutWidth = layout.getWidth();
                    // Here the icon value is a local file URI.
                    RequestCreator picasso = Picasso.with(this.context).load(this.widget.getIconValue());
                    if (layoutWidth > 0 && layoutHeight > 0) {
                        picasso.resize(layoutWidth / 2, layoutHeight / 2).centerInside();
                    }
                    picasso.into(capturedImage);
                });
            } else {
                IconTextView iconView = new IconTextView(this.context);
                visualView = iconView;
                iconView.setGravity(Gravity.CENTER);
                iconView.setTextColor(ContextCompat.getColor(this.context, R.color.white));

                layout.post(() -> {
                    // For example, width 360, height 300 and label 60 give min(360 / 1.2857143 =
                    // 280, 240) = 240, halved to a 120px icon.
                    int scale = (int) (0.5F * Math.min(((float) layout.getWidth() / 1.2857143F), layout.getHeight() - labelView.getHeight()));
                    String iconName = this.widget.getIconValue();
                    // IconTextView reads the braces form as an icon name and a size; an empty icon
                    // value falls back to fa-angle-double-right, giving for example
                    // {fa-angle-double-right 120px}.
                    iconView.setText("{" + (TextUtils.isEmpty(this.widget.getIconValue()) ? "fa-angle-double-right" : iconName) + " " + scale + "px}");
                });
            }
        } else {
            // With no background and no icon value, only the colour and the label are shown.
            visualView = null;
        }
        if (visualView != null) {
            visualLayout.addView(visualView);
        }

        // The label follows the current locale and falls back to English; if neither exists, the
        // label view keeps its inflated text.
        Label label = LabelDAO.getInstance().findByIdAndLocal(this.widget.getLabelId(), Label.getCurrentLocale());
        if (label == null) {
            label = LabelDAO.getInstance().findByIdAndLocal(this.widget.getLabelId(), "en");
        }
        if (label != null) {
            labelText = label.getValue();
            refreshLabelWithTargetInfo(labelText);
        }

        // Only the tile at position 0 gets a transparent label background.
        if (resourcePosition == 0) {
            labelView.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        }

        findViewById(R.id.click_catcher).setOnClickListener(this);

    }

    @Override
    public void onClick(@NonNull View view) {
        // A null action means the URI resolved to none; the context is then cast to BaseActivity
        // to show the not-implemented alert.
        if (action != null) {
            // The parameters map is passed as the single vararg, so the action receives it as
            // args[0].
            action.perform(context, parameters);
        } else {
            ((BaseActivity) context).alert(getContext().getString(R.string.action_not_implemented));
        }
    }

    /**
     * DCHomeActivity calls this on every widget for local broadcasts; passing null means only a
     * target count can change the text.
     */
    public void updateCounter() {
        refreshLabelWithTargetInfo(null);
    }

    /**
     * With target parameters and a labelText, the label becomes labelText plus the item count, e.g. "Tasks (3)",
     * and the argument is ignored. Otherwise a non-null defaultLabel is shown, and null leaves the
     * text unchanged.
     */
    public void refreshLabelWithTargetInfo(String defaultLabel) {
        if (widget != null && widget.getTargetParameters() != null && labelText != null) {
            // The count is queried again on each call, so it includes documents changed since the
            // tile was built.
            Integer itemsNumber = KoinJavaComponent.get(DocumentRepository.class)
                    .countItemFromTargetInfo(widget.getTargetParameters());
            final String counterText = labelText + " (" + itemsNumber + ")";
            labelView.setText(counterText);
        } else if (defaultLabel != null) {
            labelView.setText(defaultLabel);
        }
    }

}
