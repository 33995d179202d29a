/*
 * Renders one grid tile for a customization widget and binds it to the action named by the
 * widget's target URI. The constructor parses that target and checks any structure permission
 * first. If access is denied, it stops early with the label hidden and no click handling.
 * Otherwise it sets the tile colour, builds the visual (an image, an icon glyph or a background
 * picture) and sets the label, with a live counter for submission or task targets. The visuals are
 * sized in posted callbacks so that the tile's measured size is known. A click performs the parsed
 * action with its parameters.
 */
package elvotia.com.core.ui.customization;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import elvotia.com.core.DCExceptionManager;
import elvotia.com.core.R;
import elvotia.com.core.action.IAction;
import elvotia.com.core.dao.PermissionDAO;
import elvotia.com.core.dao.appcustomization.LabelDAO;
import elvotia.com.core.menu.ICounterUpdater;
import elvotia.com.core.menu.SubmissionCounterUpdater;
import elvotia.com.core.menu.TaskCounterUpdater;
import elvotia.com.core.model.Permission;
import elvotia.com.core.model.appcustomization.ElvotiaURI;
import elvotia.com.core.model.appcustomization.Label;
import elvotia.com.core.model.appcustomization.Widget;
import elvotia.com.core.ui.BaseActivity;

public class CustomWidgetLayout extends RelativeLayout implements View.OnClickListener {
    private Widget widget;
    private RelativeLayout widgetLayout;
    private Context context;

    private String labelText;
    private IAction action;
    private SimpleArrayMap<String, String> parameters;
    private ICounterUpdater counterUpdater;
    private TextView labelView;

    public CustomWidgetLayout(Context context) {
        super(context);
    }

    public CustomWidgetLayout(Context context, Widget widget, int labelOverlay) {
        super(context, null);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_widget_layout, this, true);

        labelView = (TextView) findViewById(R.id.custom_widget_label);

        ElvotiaURI uri = new ElvotiaURI(widget.getTarget());
        this.action = uri.getAction();
        this.parameters = uri.getParameters();

        if (!this.parameters.isEmpty()) {
            Permission permission = null;

            // Only an "id_structure" parameter triggers a permission check. A non-numeric value
            // makes parseLong throw. Having no stored permission counts as allowed.
            if (this.parameters.containsKey("id_structure")) {
                Long structureId = Long.parseLong(this.parameters.get("id_structure"));

                permission = PermissionDAO.getInstance().findByIdAndType(structureId, "structure");
            }

            boolean hasPermission = true;

            // Both read and write are required. A permission that lacks either one denies access.
            if (permission != null && (!permission.isRead() || !permission.isWrite())) {
                hasPermission = false;
            }

            if (!hasPermission) {
                labelView.setVisibility(GONE);
                FrameLayout click_catcher = (FrameLayout) findViewById(R.id.click_catcher);

                if (click_catcher != null) {
                    click_catcher.setEnabled(false);
                }
                // This early return leaves context, widget and counterUpdater null and attaches no
                // click listener, so updateCounter does nothing on such a tile.
                return;
            }
        }

        // context and widget must be set before setupVisual and setupLabel, which both read them.
        this.context = context;
        this.widget = widget;
        this.widgetLayout = (RelativeLayout) findViewById(R.id.custom_widget_layout);

        int color = Color.parseColor("#00000000");

        // If the colour cannot be parsed, the problem is reported and the tile stays transparent.
        try {
            color = Color.parseColor(widget.getColor());
        } catch (RuntimeException e)    {
            DCExceptionManager.exception(e);
        }

        widgetLayout.setBackgroundColor(color);

        setupVisual();
        setupLabel(labelOverlay);


        findViewById(R.id.click_catcher).setOnClickListener(this);
    }

    private void setupVisual() {
        LinearLayout visual = (LinearLayout) findViewById(R.id.custom_widget_visual_layout);

        View view = null;

        //ICON
        if (widget.getIconType() != null && widget.getIconValue() != null) {
            // An icon type of "image" loads a file, and any other type is rendered as an icon-font
            // glyph. If a background is also set, the background view replaces the icon view,
            // because only the last view assigned is added.
            if (widget.getIconType().equals("image")) {
                view = createImageView();
            } else {
                view = createIconView();
            }
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            params.addRule(RelativeLayout.ABOVE, R.id.custom_widget_label);
            visual.setLayoutParams(params);
        }

        //BACKGROUND
        if (!TextUtils.isEmpty(widget.getBackground())) {
            view = createBackgroundView(visual);
        }

        if (view != null) {
            visual.addView(view);
        }
    }

    private ImageView createImageView() {
        final ImageView img = new ImageView(context);
        widgetLayout.post(new Runnable() {
            @Override
            public void run() {
                // This runs after layout, so the sizes are real. The label's height is left out.
                // Example: a 400x300 tile with a 60 px label is resized to 200x120 and fitted
                // inside. A size of 0 skips the resize.
                int effectiveHeight = widgetLayout.getHeight() - labelView.getHeight();
                int effectiveWidth = widgetLayout.getWidth();

                RequestCreator creator = Picasso.with(context).load("file://" + widget.getIconValue());
                if (effectiveWidth > 0 && effectiveHeight > 0) {
                    creator.resize(effectiveWidth / 2, effectiveHeight / 2).centerInside();
                }
                creator.into(img);
            }
        });

        return img;
    }

    private IconTextView createIconView() {
        final IconTextView iconView =  new IconTextView(context);
        iconView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        iconView.setTextColor(ContextCompat.getColor(context, R.color.white));

        widgetLayout.post(new Runnable() {
            @Override
            public void run() {
                int effectiveHeight = widgetLayout.getHeight() - labelView.getHeight();
                int effectiveWidth = widgetLayout.getWidth();
                // The glyph is half the smaller of width/1.2857143 and the height. Example:
                // 360x240 gives min(280, 240) * 0.5 = 120, producing "{name 120px }". An empty
                // icon value falls back to "fa-question".
                int size = (int) (Math.min(effectiveWidth / 1.2857143f, effectiveHeight) * .5f);
                String name = widget.getIconValue();
                name = TextUtils.isEmpty(widget.getIconValue()) ? "fa-question" : name;
                String text = "{" + name + " " + size + "px }";
                iconView.setText(text);
            }
        });

        return iconView;
    }

    private ImageView createBackgroundView(LinearLayout visual) {
        // A background picture overrides the widget colour with light grey and pads the visual
        // area by the no-spacing dimension.
        widgetLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.activities_background_light_grey));
        int margin = (int) getResources().getDimension(R.dimen.custom_home_page_no_spacing);
        visual.setPadding(margin, margin, margin, margin);
        final ImageView bg = new ImageView(context);
        widgetLayout.post(new Runnable() {
            @Override
            public void run() {
                int effectiveHeight = widgetLayout.getHeight();
                int effectiveWidth = widgetLayout.getWidth();
                RequestCreator creator = Picasso.with(context).load("file://" + widget.getBackground());

                if (effectiveWidth > 0 && effectiveHeight > 0) {
                    // The image is cropped to fill the whole tile, label included. With a size of
                    // 0 it loads unscaled.
                    creator.resize(effectiveWidth, effectiveHeight).centerCrop();
                }
                creator.into(bg);
            }
        });

        return bg;
    }

    private void setupLabel(int labelOverlay) {
        counterUpdater = null;

        // The "my_submission" check runs first, so a target containing both strings gets the
        // submission counter.
        if (widget.getTarget().contains("my_submission")) {
            counterUpdater = new SubmissionCounterUpdater(context, widget.getTarget());
        } else if (widget.getTarget().contains("my_tasks")) {
            counterUpdater = new TaskCounterUpdater(context);
        }

        labelText = LabelDAO.getInstance()
                .findByIdAndLocal(widget.getLabelId(), Label.getCurrentLocal()).getValue();
        // With a counter, the label reads "label (value)". Example: a label of Tasks with a count
        // of 3 reads "Tasks (3)".
        String text = (counterUpdater == null) ? labelText : labelText + " (" + counterUpdater.getValue() + ")";

        labelView.setText(text);

        // A labelOverlay of 0 makes the label background transparent. Any other value keeps the
        // layout's default background.
        if (labelOverlay == 0) {
            labelView.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        }
    }


    @Override
    public void onClick(View view) {
        if (action != null) {
            action.perform(context, parameters);
        } else {
            ((BaseActivity) context).alert(getContext().getString(R.string.action_not_implemented));
        }
    }


    /**
     * Re-reads only the counter value, reusing the label text loaded once in setupLabel.
     */
    public void updateCounter() {
        if (counterUpdater != null) {
            String text = labelText + " (" + counterUpdater.getValue() + ")";

            labelView.setText(text);
        }
    }
}
