/*
 * Shows the name of the long-term weather forecast provider on a transparent, pass-through button.
 * The constructor builds the button once, with padding equal to the current stage scale and a
 * content height of 50 times that scale, so a scale of 2 gives padding 2 and height 100. The
 * owning Log2 logic then calls refreshSize to apply the controller's font style and
 * updateProviderText to refresh the label from the forecast model. getView hands the same button
 * to the display tree each time.
 */
package app.weather.details;

import app.layout2.ButtonControl;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Stage;

import yo.lib.mp.model.weather.WeatherUtil;

public final class ForecastProviderButton extends Log2 {
    private final ButtonControl button;

    public ForecastProviderButton() {
        float f = Stage.instance.getCurrent().getHelper().getScale();
        ButtonControl buttonControl = new ButtonControl();
        buttonControl.name = "yo-transparent-button";
        buttonControl.initialize();
        // Lets touch and motion events pass through the button to what lies beneath.
        buttonControl.motionPassThrough = true;
        buttonControl.setLabelAlign(0);
        buttonControl.setAlphaKey("alpha");
        buttonControl.setColorKey("color");
        buttonControl.setTopPadding(f);
        buttonControl.setBottomPadding(f);
        buttonControl.setLeftPadding(f);
        buttonControl.setRightPadding(f);
        // Zero minimums let the size follow the padding and content height alone.
        buttonControl.setMinHeight(0.0f);
        buttonControl.setMinWidth(0.0f);
        buttonControl.contentHeight = 50 * f;
        this.button = buttonControl;
    }

    @Override
    public void dispose() {
    }

    @Override
    public DisplayObject getView() {
        return this.button;
    }

    @Override
    public void refreshSize() {
        this.button.setFontStyle(getController().getFontStyle());
    }

    @Override
    public void updateProviderText() {
        String lastResponseLongtermProviderId = getController().model.location.weather.forecast.getLastResponseLongtermProviderId();
        // With no provider recorded yet, the id "default" is formatted instead, so the label is
        // never built from null.
        if (lastResponseLongtermProviderId == null) {
            lastResponseLongtermProviderId = "default";
        }
        String formatForecastProvider = WeatherUtil.formatForecastProvider(lastResponseLongtermProviderId);
        this.button.getLabel().setText(formatForecastProvider);
        // Runs after setText so the button is validated with the new label text.
        this.button.validate();
    }
}
