/*
 * Pairs the layout parameters for the time text and the AM/PM marker.
 */
package clockwidget

class ClockParamsPair(val timeParams: TextLayoutParams, val amPmParams: TextLayoutParams) {

    override fun toString(): String {
        return "timeParams=$timeParams, amPm=$amPmParams"
    }

}
