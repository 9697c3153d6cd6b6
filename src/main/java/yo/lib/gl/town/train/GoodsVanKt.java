/*
 * Gathers the constants that describe goods vans: string keys for van types and for tank,
 * container and load designs, int color values, placement points, and weighted pickers and arrays
 * that choose among them. The static block builds every point, picker, list and array once at
 * class load. Each picker pairs a weight with a value, so a larger weight marks a likelier choice.
 * Pickers, arrays and the list are private and reached through getters, while the points are
 * visible only within this package.
 */
package yo.lib.gl.town.train;

import random.WeightedPicker;

import core.WeightedValue;

import collections.CollectionUtils;

import java.util.List;

import rs.lib.mp.pixi.MutablePoint;

public final class GoodsVanKt {
   /**
    * Several color constants share a value: COLOR_BLACK, COLOR_OIL and COLOR_OINK_BLACK are all
    * 4604218, and COLOR_BROWN equals COLOR_FLAT_CAR.
    */
   public static final int COLOR_BARRELS = 9400647;
   public static final int COLOR_BLACK = 4604218;
   public static final int COLOR_BROWN = 7885888;
   public static final int COLOR_BROWN_CONTAINER = 6373435;
   public static final int COLOR_CHINESE_SKY_BLUE = 5213879;
   public static final int COLOR_COAL = 2236962;
   public static final int COLOR_CONTAINER_GREEN = 3841119;
   public static final int COLOR_FLAT_CAR = 7885888;
   public static final int COLOR_OIL = 4604218;
   public static final int COLOR_OINK_BLACK = 4604218;
   public static final int COLOR_OINK_PINK = 14121634;
   public static final int COLOR_OINK_WHITE = 16777215;
   public static final int COLOR_SAND = 10914876;
   public static final int COLOR_SOFT_BLACK = 89478485;
   public static final int COLOR_VEG_OIL = 7127808;
   public static final int COLOR_WATER = 203835;
   public static final int COLOR_WELL = 16768107;
   public static final int COLOR_WOOD = 14259783;
   /**
    * Design keys in different groups reuse the string "empty", so an empty container, load and
    * tank key compare equal; the string alone does not tell which group it came from.
    */
   public static final String CONTAINER_BANANAS = "bananas";
   public static final String CONTAINER_CHINESE = "chinese";
   public static final String CONTAINER_COLOMBOS = "colombos";
   public static final String CONTAINER_EMPTY = "empty";
   public static final String CONTAINER_GREEN = "green";
   public static final String CONTAINER_HORIZON = "horizon";
   public static final String CONTAINER_SUNRISE = "sunrise";
   public static final String CONTAINER_WHEAT = "wheat";
   public static final String LOAD_COAL = "coal";
   public static final String LOAD_EMPTY = "empty";
   public static final String LOAD_SAND = "sand";
   public static final String NTV_POST = "post";
   public static final String TANK_ALCOHOL = "alcohol";
   public static final String TANK_CHEM = "chem";
   public static final String TANK_EMPTY = "empty";
   public static final String TANK_MILK = "milk";
   public static final String TANK_OIL = "oil";
   public static final String TANK_OINK = "oink";
   public static final String TANK_PROPANE = "propane";
   public static final String TANK_SULFURIC = "sulfuric";
   public static final String TANK_VEG_OIL = "vegOil";
   public static final String TANK_WATER = "water";
   public static final String TANK_WELL = "well";
   /**
    * These are the strings vanTypeRandomiser returns, except TYPE_RANDOM, which no picker in this
    * class contains.
    */
   public static final String TYPE_BARRELS = "barrels";
   public static final String TYPE_CONTAINER = "container";
   public static final String TYPE_NTV = "ntv";
   public static final String TYPE_OPEN_CONTAINER = "openContainer";
   public static final String TYPE_RANDOM = "random";
   public static final String TYPE_TANK = "tank";
   public static final String TYPE_WOOD = "wood";
   /**
    * Placement points, each created once in the static block; the fields are final, but every
    * reader shares the same point object.
    */
   static final MutablePoint COAL_POINT;
   static final MutablePoint SAND_POINT;
   static final MutablePoint OPEN_CONTAINER_POINT;
   static final MutablePoint CONTAINER_POINT;
   static final MutablePoint TANK_POINT;
   static final MutablePoint TANK_CENTER_POINT;
   static final MutablePoint FLAT_CAR_POINT;
   static final MutablePoint FLAT_CAR_POLES_POINT;
   static final MutablePoint WOOD_POINT;
   static final MutablePoint BARRELS_POINT;
   static final MutablePoint NTV_POINT;
   /**
    * Weights in a picker need not add up to 1; vanTypeRandomiser's add up to 4.2.
    */
   private static final WeightedPicker vanTypeRandomiser;
   private static final WeightedPicker tankDesignRandomiser;
   private static final WeightedPicker containerDesignRandomiser;
   /**
    * A plain list rather than a picker, so its three load keys carry no weights.
    */
   private static final List<String> openContainerTypes;
   private static final WeightedPicker COLORS_MILK;
   private static final WeightedPicker COLORS_CHEM;
   private static final WeightedPicker ICONS_CHEM;
   private static final WeightedPicker COLORS_CHINESE_CONTAINER;
   private static final WeightedPicker COLORS_SUNRISE_CONTAINER;
   /**
    * The static block writes this value as a literal in COLORS_COLOMBOS_CONTAINER and
    * COLORS_CONTAINER, so editing the constant alone leaves those unchanged; COLOR_WHEAT_CONTAINER
    * and COLOR_BEIGE behave the same way.
    */
   private static final int COLOR_COLOMBO_RED = 11681866;
   private static final WeightedPicker COLORS_COLOMBOS_CONTAINER;
   private static final int COLOR_WHEAT_CONTAINER = 5931355;
   private static final WeightedPicker COLORS_WHEAT_CONTAINER;
   private static final WeightedPicker COLORS_BANANAS_CONTAINER;
   private static final Integer[] COLORS_NTV;
   private static final int COLOR_BEIGE = 10915693;
   private static final int COLOR_PALE_LIGHT_BLUE = 6789014;
   /**
    * Unweighted color arrays; 10915693, the value of COLOR_BEIGE, appears in both this array and
    * COLORS_DULL_CONTAINER.
    */
   private static final Integer[] COLORS_CONTAINER;
   private static final Integer[] COLORS_DULL_CONTAINER;

   static {
      // Runs once at class load; each static final field without an initializer must be assigned
      // here exactly once, as Java requires.
      COAL_POINT = new MutablePoint(23.75F, -99.9F);
      SAND_POINT = new MutablePoint(23.7F, -97.55F);
      OPEN_CONTAINER_POINT = new MutablePoint(10.55F, -86.05F);
      CONTAINER_POINT = new MutablePoint(45.0F, -107.0F);
      TANK_POINT = new MutablePoint(11.65F, -116.25F);
      TANK_CENTER_POINT = new MutablePoint(116.0F, 39.0F);
      FLAT_CAR_POINT = new MutablePoint(11.65F, -47.4F);
      FLAT_CAR_POLES_POINT = new MutablePoint(11.65F, -99.05F);
      WOOD_POINT = new MutablePoint(49.65F, -86.1F);
      BARRELS_POINT = new MutablePoint(21.55F, -73.45F);
      NTV_POINT = new MutablePoint(11.65F, -98.9F);
      // Tank, ntv and container each weigh 1.0, open container 0.6, wood 0.4 and barrels 0.2, so
      // by weight barrels are one fifth as likely as a tank, and a tank's share of the 4.2 total
      // is about 24%.
      vanTypeRandomiser = new WeightedPicker(new WeightedValue[]{new WeightedValue(0.6F, "openContainer"), new WeightedValue(0.4F, "wood"), new WeightedValue(1.0F, "tank"), new WeightedValue(1.0F, "ntv"), new WeightedValue(1.0F, "container"), new WeightedValue(0.2F, "barrels")});
      // Eleven tank designs with total weight 6.8; oil, oink, milk and chem lead at 1.0 each, and
      // well is the rarest at 0.1. Each string matches a TANK_ constant.
      tankDesignRandomiser = new WeightedPicker(new WeightedValue[]{new WeightedValue(0.4F, "empty"), new WeightedValue(0.1F, "well"), new WeightedValue(1.0F, "oil"), new WeightedValue(1.0F, "oink"), new WeightedValue(1.0F, "milk"), new WeightedValue(0.5F, "water"), new WeightedValue(1.0F, "chem"), new WeightedValue(0.5F, "alcohol"), new WeightedValue(0.5F, "sulfuric"), new WeightedValue(0.5F, "propane"), new WeightedValue(0.3F, "vegOil")});
      // All eight container designs weigh 0.1, so each gets an equal one-in-eight share; the
      // strings match the CONTAINER_ constants.
      containerDesignRandomiser = new WeightedPicker(new WeightedValue[]{new WeightedValue(0.1F, "empty"), new WeightedValue(0.1F, "horizon"), new WeightedValue(0.1F, "chinese"), new WeightedValue(0.1F, "green"), new WeightedValue(0.1F, "sunrise"), new WeightedValue(0.1F, "colombos"), new WeightedValue(0.1F, "wheat"), new WeightedValue(0.1F, "bananas")});
      openContainerTypes = CollectionUtils.listOf(new String[]{"empty", "coal", "sand"});
      // Color pickers hold int values rather than keys; the second milk color equals
      // COLOR_OINK_WHITE and has half the weight of the first.
      COLORS_MILK = new WeightedPicker(new WeightedValue[]{new WeightedValue(1.0F, 14341365), new WeightedValue(0.5F, 16777215)});
      COLORS_CHEM = new WeightedPicker(new WeightedValue[]{new WeightedValue(1.0F, 6974058), new WeightedValue(0.5F, 13854611), new WeightedValue(0.2F, 15632944), new WeightedValue(0.2F, 2785476), new WeightedValue(0.1F, 5289836)});
      // Icon names, total weight 2.0, with "atom" carrying half of it.
      ICONS_CHEM = new WeightedPicker(new WeightedValue[]{new WeightedValue(1.0F, "atom"), new WeightedValue(0.5F, "biohazard"), new WeightedValue(0.5F, "scull")});
      // The first entry equals COLOR_CHINESE_SKY_BLUE and weighs five times either of the other
      // two.
      COLORS_CHINESE_CONTAINER = new WeightedPicker(new WeightedValue[]{new WeightedValue(1.0F, 5213879), new WeightedValue(0.2F, 3953788), new WeightedValue(0.2F, 5407310)});
      // A picker with one entry can only return that entry, so these designs have a fixed color.
      COLORS_SUNRISE_CONTAINER = new WeightedPicker(new WeightedValue[]{new WeightedValue(1.0F, 12299169)});
      COLORS_COLOMBOS_CONTAINER = new WeightedPicker(new WeightedValue[]{new WeightedValue(1.0F, 11681866)});
      COLORS_WHEAT_CONTAINER = new WeightedPicker(new WeightedValue[]{new WeightedValue(1.0F, 5931355)});
      COLORS_BANANAS_CONTAINER = new WeightedPicker(new WeightedValue[]{new WeightedValue(1.0F, 4625508)});
      // Two unweighted values for ntv vans.
      COLORS_NTV = new Integer[]{7816756, 5399106};
      COLORS_CONTAINER = new Integer[]{10915693, 3564691, 11681866, 6789014, 12991812, 1535340, 13593915};
      COLORS_DULL_CONTAINER = new Integer[]{4023431, 5404238, 10915693, 10388050, 6568748};
   }

   /**
    * Each getter returns the stored picker or array itself, so all callers share one instance and
    * see the same contents.
    */
   public static final WeightedPicker getCOLORS_BANANAS_CONTAINER() {
      return COLORS_BANANAS_CONTAINER;
   }

   public static final WeightedPicker getCOLORS_CHEM() {
      return COLORS_CHEM;
   }

   public static final WeightedPicker getCOLORS_CHINESE_CONTAINER() {
      return COLORS_CHINESE_CONTAINER;
   }

   public static final WeightedPicker getCOLORS_COLOMBOS_CONTAINER() {
      return COLORS_COLOMBOS_CONTAINER;
   }

   public static final Integer[] getCOLORS_CONTAINER() {
      return COLORS_CONTAINER;
   }

   public static final Integer[] getCOLORS_DULL_CONTAINER() {
      return COLORS_DULL_CONTAINER;
   }

   public static final WeightedPicker getCOLORS_MILK() {
      return COLORS_MILK;
   }

   public static final Integer[] getCOLORS_NTV() {
      return COLORS_NTV;
   }

   public static final WeightedPicker getCOLORS_SUNRISE_CONTAINER() {
      return COLORS_SUNRISE_CONTAINER;
   }

   public static final WeightedPicker getCOLORS_WHEAT_CONTAINER() {
      return COLORS_WHEAT_CONTAINER;
   }

   /**
    * Returns the private constant, whose value also appears as a literal in COLORS_CONTAINER and
    * COLORS_DULL_CONTAINER.
    */
   public static final int getCOLOR_BEIGE() {
      return COLOR_BEIGE;
   }

   public static final int getCOLOR_COLOMBO_RED() {
      return COLOR_COLOMBO_RED;
   }

   public static final int getCOLOR_PALE_LIGHT_BLUE() {
      return COLOR_PALE_LIGHT_BLUE;
   }

   public static final int getCOLOR_WHEAT_CONTAINER() {
      return COLOR_WHEAT_CONTAINER;
   }

   public static final WeightedPicker getContainerDesignRandomiser() {
      return containerDesignRandomiser;
   }

   public static final WeightedPicker getICONS_CHEM() {
      return ICONS_CHEM;
   }

   /**
    * The order is empty, coal, sand, matching LOAD_EMPTY, LOAD_COAL and LOAD_SAND.
    */
   public static final List<String> getOpenContainerTypes() {
      return openContainerTypes;
   }

   /**
    * Yields TANK_ keys, including "empty", the same string used by the container and load groups.
    */
   public static final WeightedPicker getTankDesignRandomiser() {
      return tankDesignRandomiser;
   }

   public static final WeightedPicker getVanTypeRandomiser() {
      return vanTypeRandomiser;
   }
}
