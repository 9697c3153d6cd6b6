/*
 * Lets the user choose a predefined unit system or override single units, and any override turns
 * the selection into the "custom" system. The fragment inflates one list preference per aspect and
 * fills its choices from AspectRegistry. It shows the units of the current system when started, or
 * of the system picked in the dialog. mSelectedUnit carries the chosen system id between these
 * steps. A change to any list first copies the shown units into "custom" and then applies the
 * change. On pause the chosen id becomes the current system and "custom" is saved.
 */
package yo.host.ui.options;

import app.host.startup.AppContext;

import i18n.Strings;

import app.units.AspectIds;
import app.units.AspectRegistry;
import app.units.Localizer;
import app.units.UnitSystem;
import units.UnitLabelFormatter;

import util.Check;

import settings.BasePreferenceFragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

import screen.BaseScreenActivity;

import yo.app.AppResources;

public class UnitsSettingsActivity extends BaseScreenActivity {
    /**
     * The dialog lists these ids in this order, and the tapped row index picks an id straight back
     * out of this array, so the two must stay in step.
     */
    private static final String[] UNIT_SYSTEMS = new String[]{"us", "metric", "uk", "finland", "russia"};

    public static class UnitsSettingsFragment extends BasePreferenceFragment {
        /**
         * Id of the system whose units are on screen: it starts as the current system's id, is
         * replaced by a dialog choice, and becomes "custom" after any single-unit change.
         */
        private String mSelectedUnit;

        @Override
        public void onCreatePreferences(Bundle bundle, String str) {
            addPreferencesFromResource(AppResources.xml.units_settings);
            // The root stays hidden between inflation and onViewCreated, which makes it visible
            // again.
            findPreference("root").setVisible(false);
        }

        @Override
        public void onViewCreated(View view, Bundle bundle) {
            super.onViewCreated(view, bundle);
            findPreference("root").setVisible(true);
            Preference preference = findPreference("unit_system");
            // Not persisted: the choice is kept in mSelectedUnit and only written through
            // Localizer.setCurrent on pause.
            preference.setPersistent(false);
            String title = Strings.translate("Unit system:");
            // Only the text before the last colon is kept, then trimmed, so "Unit system:" becomes
            // "Unit system"; a title with no colon is only trimmed.
            int lastIndexOf = title.lastIndexOf(":");
            if (lastIndexOf != -1) {
                title = title.substring(0, lastIndexOf);
            }
            String trim = title.trim();
            preference.setTitle(trim);
            UnitSystem unitSystem = Localizer.getCurrent();
            this.mSelectedUnit = unitSystem.getId();
            preference.setSummary(Strings.translate(unitSystem.getName()));
            preference.setOnPreferenceClickListener(clickedPreference -> onUnitSystemClicked(clickedPreference));
            populateAspects();
        }

        @Override
        public void onStart() {
            super.onStart();
            // Runs after onViewCreated, so every aspect list already has its entries when the
            // current system's units are bound.
            bindUnitSystem(Localizer.getCurrent());
        }

        @Override
        public void onPause() {
            saveCustomUnits();
            super.onPause();
        }

        /**
         * Fills one list per aspect, using AspectIds.ASPECT_TITLES at the same index as ASPECTS, so the
         * two arrays must have equal length and order.
         */
        private void populateAspects() {
            PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("aspects");
            preferenceCategory.setTitle(Strings.translate("Units"));
            preferenceCategory.setPersistent(false);
            int i = 0;
            while (true) {
                String[] aspects = AspectIds.ASPECT_IDS;
                if (i < aspects.length) {
                    String aspectId = aspects[i];
                    // Each aspect list is found by using its aspect id as the preference key, and
                    // the cast expects a ListPreference under each id.
                    ListPreference listPreference = (ListPreference) preferenceCategory.findPreference(aspectId);
                    listPreference.setPersistent(false);
                    // The pressure aspect gets fixed sea and location choices instead of units
                    // from the registry.
                    if (Check.equal(aspectId, "pressureLevel")) {
                        setupPressureLevel(listPreference);
                    } else {
                        Map units = AspectRegistry.getInstance().getUnits(aspectId);
                        // Entry values are the unit ids in the map's key order, and entries are
                        // their formatted labels at the same index, so entry i labels value i.
                        String[] unitIds = new String[units.size()];
                        units.keySet().toArray(unitIds);
                        String[] labels = new String[units.size()];
                        for (int i2 = 0; i2 < unitIds.length; i2++) {
                            labels[i2] = UnitLabelFormatter.format(unitIds[i2]);
                        }
                        listPreference.setEntries(labels);
                        listPreference.setEntryValues(unitIds);
                        // Changes come to onPreferenceChange on this fragment, because the lists
                        // are not persisted.
                        listPreference.setOnPreferenceChangeListener(this);
                        listPreference.setTitle(Strings.translate(AspectIds.ASPECT_TITLES[i]));
                    }
                    i++;
                } else {
                    return;
                }
            }
        }

        private boolean onUnitSystemClicked(Preference preference) {
            showUnitSystemDialog();
            // Returning false reports the click as not consumed by this listener.
            return false;
        }

        private void showUnitSystemDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(UnitsSettingsActivity.getUnitSystemNames(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    UnitsSettingsFragment.this.onUnitSystemSelected(dialogInterface, i);
                }
            });
            builder.create().show();
        }

        private void onUnitSystemSelected(DialogInterface dialogInterface, int i) {
            // Index i is the tapped row, and getUnitSystemNames builds the rows in UNIT_SYSTEMS
            // order, so row 1 picks "metric".
            setUnitSystem(UnitsSettingsActivity.UNIT_SYSTEMS[i]);
        }

        private void setUnitSystem(String systemId) {
            // mSelectedUnit changes at once, but Localizer's current system changes only on pause.
            this.mSelectedUnit = systemId;
            bindUnitSystem(Localizer.getById(systemId));
        }

        private void bindUnitSystem(UnitSystem unitSystem) {
            int i = 0;
            while (true) {
                String[] aspects = AspectIds.ASPECT_IDS;
                if (i < aspects.length) {
                    String aspectId = aspects[i];
                    ListPreference listPreference = (ListPreference) findPreference(aspectId);
                    // The pressure aspect is skipped because setupPressureLevel renamed its key to
                    // "pressure_level"; updatePressureLevel binds it after the loop.
                    if (!Check.equal(aspectId, "pressureLevel")) {
                        String unitId = unitSystem.getUnit(aspectId);
                        listPreference.setValue(unitId);
                        // The summary is the entry at the bound value's index; a unit id that the
                        // list does not offer throws instead of leaving the summary blank.
                        int index = listPreference.findIndexOfValue(unitId);
                        if (index != -1) {
                            listPreference.setSummary(Strings.translate(listPreference.getEntries()[index].toString()));
                        } else {
                            throw new RuntimeException("unitIndex = " + index + ", unitId=" + unitId + ", aspectId=" + aspectId);
                        }
                    }
                    i++;
                } else {
                    updatePressureLevel(unitSystem.getPressureLevel());
                    findPreference("unit_system").setSummary(Strings.translate(unitSystem.getName()));
                    return;
                }
            }
        }

        private void updatePressureLevel(String pressureLevel) {
            ListPreference listPreference = (ListPreference) findPreference("pressure_level");
            listPreference.setValue(pressureLevel);
            String label = "Sea level";
            // Only "sea" gets the sea level label; any other value, null included, is shown as
            // location level.
            if (!"sea".equals(pressureLevel)) {
                label = "Location level";
            }
            listPreference.setSummary(Strings.translate(label));
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            UnitSystem customSystem = Localizer.getById("custom");
            // On the first override after a predefined system was picked, every value on screen is
            // copied into "custom" first, so custom starts as that system. For example, with
            // "metric" shown and temperature changed, custom gets all metric units and then the
            // new temperature unit.
            if (!Check.equal(this.mSelectedUnit, "custom")) {
                collectCustomUnits();
                findPreference("unit_system").setSummary(Strings.translate(customSystem.getName()));
            }
            this.mSelectedUnit = "custom";
            ListPreference listPreference = (ListPreference) preference;
            // The summary is the entry label at the position of newValue among the entry values.
            listPreference.setSummary(listPreference.getEntries()[ArrayUtils.indexOf(listPreference.getEntryValues(), newValue)]);
            if ("pressure_level".equals(key)) {
                customSystem.setPressureLevel((String) newValue);
            } else {
                customSystem.setUnit(key, (String) newValue);
            }
            // Returning true lets the ListPreference store newValue, which collectCustomUnits
            // reads back on a later switch to custom.
            return true;
        }

        private void saveCustomUnits() {
            // Runs on every pause, even with no change, and "custom" is saved whether or not it is
            // the selected system.
            Localizer.setCurrent(this.mSelectedUnit);
            Localizer.getById("custom").save();
        }

        private void collectCustomUnits() {
            UnitSystem customSystem = Localizer.getById("custom");
            for (String aspectId : AspectIds.ASPECT_IDS) {
                if (!Check.equal("pressureLevel", aspectId)) {
                    ListPreference listPreference = (ListPreference) findPreference(aspectId);
                    listPreference.setPersistent(false);
                    customSystem.setUnit(aspectId, listPreference.getValue());
                }
            }
            ListPreference listPreference2 = (ListPreference) findPreference("pressure_level");
            listPreference2.setPersistent(false);
            customSystem.setPressureLevel(listPreference2.getValue());
        }

        private void setupPressureLevel(ListPreference listPreference) {
            String[] values = {"sea", "location"};
            listPreference.setEntries(new String[]{Strings.translate("Sea level"), Strings.translate("Location level")});
            listPreference.setEntryValues(values);
            listPreference.setOnPreferenceChangeListener(this);
            // The key changes from "pressureLevel" to "pressure_level"; onPreferenceChange and
            // bindUnitSystem find and recognize this list by the new key.
            listPreference.setKey("pressure_level");
            listPreference.setTitle(Strings.translate(Strings.translate("Display pressure for")));
        }
    }

    @Override
    protected Fragment doCreateFragment(Bundle bundle) {
        return new UnitsSettingsFragment();
    }

    public UnitsSettingsActivity() {
        // The fragment is placed into android.R.id.content, the activity's root content view.
        super(AppContext.getInstance().getHost(), android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle bundle) {
        setTitle(Strings.translate("Units"));
    }

    private static String[] getUnitSystemNames() {
        String[] systems = UNIT_SYSTEMS;
        String[] names = new String[systems.length];
        int length = systems.length;
        for (int i = 0; i < length; i++) {
            // Name i is the translated name of the system at index i of UNIT_SYSTEMS, which keeps
            // dialog rows and ids aligned.
            names[i] = Strings.translate(Localizer.getById(UNIT_SYSTEMS[i]).getName());
        }
        return names;
    }
}
