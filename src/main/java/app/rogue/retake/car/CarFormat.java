/*
 * Converts metres into car-library Distance values and notification strings, and maps manoeuvre
 * and alert kind strings to car-library type codes, drawables, labels and colours. Every kind
 * lookup treats null as an empty string, so a null or unknown kind always lands on the switch's
 * default branch.
 */
package app.rogue.retake.car;

import androidx.car.app.model.Distance;
import androidx.car.app.navigation.model.Maneuver;

import app.rogue.retake.R;

/** Units, manoeuvre and alert mappings for the car screens. */
final class CarFormat {
    private static final double FT_PER_M = 3.28084, M_PER_MILE = 1609.344;

    /** A distance in metric or imperial units. */
    static Distance distance(double metres, boolean metric) {
        // Metric picks the unit and precision from the size: under 1000 m gives whole metres,
        // under 10 km one decimal, and above that whole kilometres. For example, 1500 m becomes
        // 1.5 km and 25000 m becomes 25 km.
        if (metric) {
            if (metres < 1000) return Distance.create(Math.round(metres), Distance.UNIT_METERS);
            double km = metres / 1000;
            return Distance.create(round(km, km < 10 ? 1 : 0), Distance.UNIT_KILOMETERS);
        }
        // Imperial switches to feet below 0.1 mile, which is about 161 m, and rounds feet to the
        // nearest ten. For example, 100 m is 328.084 ft, divided by ten is 32.8, rounded to 33,
        // and times ten gives 330 ft. 5000 m is about 3.107 mi, which gives 3.1 mi.
        double mi = metres / M_PER_MILE;
        if (mi < 0.1) return Distance.create(Math.round(metres * FT_PER_M / 10) * 10L, Distance.UNIT_FEET);
        return Distance.create(round(mi, mi < 10 ? 1 : 0), Distance.UNIT_MILES);
    }

    /** A pre-formatted distance string, for the notification. */
    static String distance(double metres, String units) {
        // Only the exact string "metric" selects metric units; null or any other value gives
        // imperial.
        Distance d = distance(metres, "metric".equals(units));
        double n = d.getDisplayDistance();
        // Whole values print without a trailing ".0". For example, 25.0 becomes "25" while 1.5
        // stays "1.5".
        String digits = n == Math.rint(n) ? String.valueOf((long) n) : String.valueOf(n);
        switch (d.getDisplayUnit()) {
            case Distance.UNIT_METERS: return digits + " m";
            case Distance.UNIT_KILOMETERS: return digits + " km";
            case Distance.UNIT_FEET: return digits + " ft";
            default: return digits + " mi";
        }
    }

    /**
     * Rounds half up to the given number of decimals by scaling, rounding to a long and dividing
     * back. For example, with one place, 3.107 becomes 31 and then 3.1.
     */
    private static double round(double value, int places) {
        double p = Math.pow(10, places);
        return Math.round(value * p) / p;
    }

    /** Maneuver type codes as used by the car library's Maneuver. */
    static int maneuverType(String kind) {
        // ROUNDABOUT_LEFT enters a counter-clockwise roundabout and ROUNDABOUT_RIGHT a clockwise
        // one, as their icons show. Any kind not listed gets the default code.
        switch (kind != null ? kind : "") {
            case "DEPART": return Maneuver.TYPE_DEPART;
            case "ARRIVE": return Maneuver.TYPE_DESTINATION;
            case "TURN_LEFT": return Maneuver.TYPE_TURN_NORMAL_LEFT;
            case "TURN_RIGHT": return Maneuver.TYPE_TURN_NORMAL_RIGHT;
            case "TURN_SHARP_LEFT": return Maneuver.TYPE_TURN_SHARP_LEFT;
            case "TURN_SHARP_RIGHT": return Maneuver.TYPE_TURN_SHARP_RIGHT;
            case "TURN_SLIGHT_LEFT": return Maneuver.TYPE_TURN_SLIGHT_LEFT;
            case "TURN_SLIGHT_RIGHT": return Maneuver.TYPE_TURN_SLIGHT_RIGHT;
            case "MERGE": return Maneuver.TYPE_MERGE_SIDE_UNSPECIFIED;
            case "RAMP_LEFT": return Maneuver.TYPE_ON_RAMP_SLIGHT_LEFT;
            case "RAMP_RIGHT": return Maneuver.TYPE_ON_RAMP_SLIGHT_RIGHT;
            case "FORK_LEFT": return Maneuver.TYPE_FORK_LEFT;
            case "FORK_RIGHT": return Maneuver.TYPE_FORK_RIGHT;
            case "ROUNDABOUT_LEFT": return Maneuver.TYPE_ROUNDABOUT_ENTER_CCW;
            case "ROUNDABOUT_RIGHT": return Maneuver.TYPE_ROUNDABOUT_ENTER_CW;
            case "UTURN_LEFT": return Maneuver.TYPE_U_TURN_LEFT;
            case "UTURN_RIGHT": return Maneuver.TYPE_U_TURN_RIGHT;
            case "FERRY": return Maneuver.TYPE_FERRY_BOAT;
            case "NAME_CHANGE": return Maneuver.TYPE_NAME_CHANGE;
            default: return Maneuver.TYPE_STRAIGHT;
        }
    }

    static int maneuverIcon(String kind) {
        // Sharp turns reuse the plain turn icons, and ramps reuse the slight-turn icons. DEPART,
        // FERRY, NAME_CHANGE and unknown kinds all get the straight icon.
        switch (kind != null ? kind : "") {
            case "TURN_LEFT":
            case "TURN_SHARP_LEFT": return R.drawable.car_turn_left;
            case "TURN_RIGHT":
            case "TURN_SHARP_RIGHT": return R.drawable.car_turn_right;
            case "TURN_SLIGHT_LEFT":
            case "RAMP_LEFT": return R.drawable.car_slight_left;
            case "TURN_SLIGHT_RIGHT":
            case "RAMP_RIGHT": return R.drawable.car_slight_right;
            case "FORK_LEFT":
            case "FORK_RIGHT": return R.drawable.car_fork;
            case "MERGE": return R.drawable.car_merge;
            case "ROUNDABOUT_LEFT": return R.drawable.car_roundabout_ccw;
            case "ROUNDABOUT_RIGHT": return R.drawable.car_roundabout_cw;
            case "UTURN_LEFT":
            case "UTURN_RIGHT": return R.drawable.car_uturn;
            case "ARRIVE": return R.drawable.car_flag;
            default: return R.drawable.car_straight;
        }
    }

    static int alertIcon(String kind) {
        // alertIcon, alertLabel and alertColor use the same keys and the same fallback, so an
        // unknown kind gets the matching police icon, label and colour in all three.
        switch (kind != null ? kind : "") {
            case "pitstop": return R.drawable.car_pitstop;
            case "danger": return R.drawable.car_danger;
            case "trouble": return R.drawable.car_trouble;
            case "slow": return R.drawable.car_slow;
            default: return R.drawable.car_police;
        }
    }

    static String alertLabel(String kind) {
        switch (kind != null ? kind : "") {
            case "pitstop": return "Pitstop";
            case "danger": return "Danger";
            case "trouble": return "Trouble";
            case "slow": return "Slow";
            default: return "Police";
        }
    }

    static int alertColor(String kind) {
        // Colours are ARGB ints with a full alpha byte.
        switch (kind != null ? kind : "") {
            case "pitstop": return 0xFF00E5C8;
            case "danger": return 0xFFFF3D3D;
            case "trouble": return 0xFFC05CFF;
            case "slow": return 0xFFFFB300;
            default: return 0xFF4D8DFF;
        }
    }
}
