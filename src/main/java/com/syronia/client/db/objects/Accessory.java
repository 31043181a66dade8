/*
 * Holds one catalogue item (a tyre, a rim or another product) with its shop offers and images,
 * builds items from a JSON array of objects, and moves them between Android components as
 * Parcelables. getFromJsonArray reads each JSON object into immutable nested values (ImageUrl,
 * Offer with its Shop, and Tyre or Rim) and passes them to the Accessory constructor. Each type
 * writes its fields to a Parcel in a fixed order, and its private Parcel constructor reads them
 * back in that same order. Tyre and Rim turn their numbers into one-line and multi-line localized
 * texts through the shared number formatters at the end. The static initializer loads the
 * localized words that the LoadIndex and SpeedIndex tables build their texts from. Comparators
 * order items by row text, minimum price or title, and offers by shop name or price.
 */
package com.syronia.client.db.objects;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.syronia.client.SyroniaManager;
import com.syronia.client.R;
import com.syronia.client.activities.AccessoriesTypesActivity;
import com.syronia.client.interactions.net.SearchAccessories;

import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields are final and set once by a constructor. Through Identifiable an item reports its id
 * and title with a count of 0, and its natural order is by modelId.
 */
public class Accessory implements Parcelable, AccessoriesTypesActivity.Identifiable,
                                  Comparable<Accessory> {

    /**
     * Orders items by getRowDescription, which uses the tyre text first, then the rim text, then
     * the short description. Two items with equal text compare as 0.
     */
    public static class CompareByRowDescription implements Comparator<Accessory> {

        @Override
        public int compare(final Accessory lhs, final Accessory rhs) {
            return lhs.getRowDescription().compareTo(rhs.getRowDescription());
        }
    }

    /**
     * Sorts ascending by minPrice. The explicit less and greater tests return -1, 1 or 0 rather
     * than a subtraction cast to int.
     */
    public static class CompareBySum implements Comparator<Accessory> {

        @Override
        public int compare(final Accessory lhs, final Accessory rhs) {
            return (lhs.minPrice < rhs.minPrice ? -1 : (lhs.minPrice > rhs.minPrice ? 1 : 0));
        }
    }

    /**
     * Sorts by title with case-sensitive String order. Items built from JSON always have a
     * non-null title, because optString returns an empty string for a missing key.
     */
    public static class CompareByTitle implements Comparator<Accessory> {

        @Override
        public int compare(final Accessory lhs, final Accessory rhs) {
            return lhs.title.compareTo(rhs.title);
        }
    }

    /**
     * When built from JSON, any missing key among original, thumbnail and comment becomes an empty
     * string.
     */
    public static class ImageUrl implements Parcelable {

        public final String original;
        public final String thumbnail;
        public final String comment;

        public ImageUrl(final String original, final String thumbnail, final String comment) {
            this.original = original;
            this.thumbnail = thumbnail;
            this.comment = comment;
        }

        /**
         * Returns 0 because no file descriptors are written.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order original, thumbnail, comment must stay equal to the read order in the
         * private Parcel constructor below.
         */
        @Override
        public void writeToParcel(final Parcel parcel, final int flags) {
            parcel.writeString(original);
            parcel.writeString(thumbnail);
            parcel.writeString(comment);
        }

        /**
         * Android finds this static field by name when readParcelable or readParcelableArray
         * rebuilds an ImageUrl.
         */
        public static final Creator<ImageUrl> CREATOR = new Creator<ImageUrl>() {

            @Override
            public ImageUrl createFromParcel(Parcel in) {
                return new ImageUrl(in);
            }

            @Override
            public ImageUrl[] newArray(int size) {
                return new ImageUrl[size];
            }
        };

        private ImageUrl(final Parcel in) {
            original = in.readString();
            thumbnail = in.readString();
            comment = in.readString();
        }

        /**
         * Reads an array written with writeParcelableArray and returns null when a null array was
         * written. Elements are copied one by one because the returned array is typed Parcelable[]
         * and cannot be cast to ImageUrl[] as a whole.
         */
        public static ImageUrl[] getArrayFromParcel(final Parcel in) {
            Parcelable[] imagesParcelable = in.readParcelableArray(ImageUrl.class.getClassLoader());
            ImageUrl[] imageUrls;
            if (imagesParcelable != null) {
                int i = 0;
                imageUrls = new ImageUrl[imagesParcelable.length];
                for (Parcelable p : imagesParcelable) {
                    imageUrls[i++] = (ImageUrl) p;
                }
            } else {
                imageUrls = null;
            }
            return imageUrls;
        }
    }

    /**
     * One shop's price and link for an item. As an Identifiable it reports its id, uses the url as
     * its title and reports a count of 0.
     */
    public static class Offer implements Parcelable, Comparable<Offer>, AccessoriesTypesActivity.Identifiable {

        @Override
        public long getId() {
            return id;
        }

        @Override
        public String getTitle() {
            return url;
        }

        @Override
        public int getCount() {
            return 0;
        }

        /**
         * Orders offers by shop name, so each compared offer needs a non-null shop and name.
         */
        public static class CompareByName implements Comparator<Offer> {

            @Override
            public int compare(final Offer lhs, final Offer rhs) {
                return lhs.shop.name.compareTo(rhs.shop.name);
            }
        }

        /**
         * Sorts ascending by price, returning 0 for equal prices.
         */
        public static class CompareByPrice implements Comparator<Offer> {

            @Override
            public int compare(final Offer lhs, final Offer rhs) {
                return (lhs.price < rhs.price ? -1 : (lhs.price > rhs.price ? 1 : 0));
            }
        }

        /**
         * Offer id, used for the natural order in compareTo.
         */
        public final long id;
        public final double price;
        public final String url;
        public final Shop shop;

        public Offer(final long id, final String url, final Shop shop, final double price) {
            this.id = id;
            this.price = price;
            this.url = url;
            this.shop = shop;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Order id, url, shop, price must match the reading constructor. The shop is nested
         * through its own CREATOR.
         */
        @Override
        public void writeToParcel(final Parcel parcel, final int flags) {
            parcel.writeLong(id);
            parcel.writeString(url);
            parcel.writeParcelable(shop, 0);
            parcel.writeDouble(price);
        }

        public static final Creator<Offer> CREATOR = new Creator<Offer>() {

            @Override
            public Offer createFromParcel(Parcel in) {
                return new Offer(in);
            }

            @Override
            public Offer[] newArray(int size) {
                return new Offer[size];
            }
        };

        private Offer(final Parcel in) {
            id = in.readLong();
            url = in.readString();
            shop = in.readParcelable(Shop.class.getClassLoader());
            price = in.readDouble();
        }

        /**
         * The natural order is by id and does not depend on price. Use CompareByPrice to order by
         * price.
         */
        @Override
        public int compareTo(Offer another) {
            return (id < another.id ? -1 : (id > another.id ? 1 : 0));
        }
    }

    /**
     * Points at one offer of an item by its index into accessory.offers instead of holding the
     * offer itself. Every getter and comparator reads accessory.offers[offerIndex], so offers must
     * be non-null and the index within its bounds.
     */
    public static class OfferInfo implements Parcelable, AccessoriesTypesActivity.Identifiable {

        @Override
        public long getId() {
            return accessory.offers[offerIndex].getId();
        }

        @Override
        public String getTitle() {
            return accessory.offers[offerIndex].getTitle();
        }

        @Override
        public int getCount() {
            return accessory.offers[offerIndex].getCount();
        }

        public static class CompareByName implements Comparator<OfferInfo> {

            @Override
            public int compare(final OfferInfo lhs, final OfferInfo rhs) {
                return lhs.accessory.offers[lhs.offerIndex].shop.name.compareTo(
                        rhs.accessory.offers[rhs.offerIndex].shop.name);
            }
        }

        public static class CompareByPrice implements Comparator<OfferInfo> {

            @Override
            public int compare(final OfferInfo lhs, final OfferInfo rhs) {
                // Delegates to Offer.CompareByPrice on the two referenced offers, so both
                // orderings rank prices the same way.
                return new Offer.CompareByPrice().compare(
                        lhs.accessory.offers[lhs.offerIndex],
                        rhs.accessory.offers[rhs.offerIndex]);
            }
        }

        public final Accessory accessory;
        public final int offerIndex;

        public OfferInfo(final Accessory accessory, final int offerIndex) {
            this.accessory = accessory;
            this.offerIndex = offerIndex;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Parcels the whole item, not only the chosen offer. After reading, each OfferInfo holds
         * its own new Accessory instance, even if several shared one before.
         */
        @Override
        public void writeToParcel(final Parcel parcel, final int flags) {
            parcel.writeParcelable(accessory, 0);
            parcel.writeInt(offerIndex);
        }

        public static final Creator<OfferInfo> CREATOR = new Creator<OfferInfo>() {

            @Override
            public OfferInfo createFromParcel(Parcel in) {
                return new OfferInfo(in);
            }

            @Override
            public OfferInfo[] newArray(int size) {
                return new OfferInfo[size];
            }
        };

        private OfferInfo(final Parcel in) {
            accessory = in.readParcelable(Accessory.class.getClassLoader());
            offerIndex = in.readInt();
        }
    }

    /**
     * The constructor narrows doubles to floats. A number missing from JSON arrives as NaN from
     * optDouble, and type holds a RimType ordinal.
     */
    public static class Rim implements Parcelable {

        public final float diameter;
        public final float width;
        public final float pcd;
        public final float et;
        public final float dia;
        public final String color;
        public final int holes; // on wheel
        public final int type;

        public Rim(final double diameter, final double dia, final double width, final double pcd,
                   final double et, final int holes, final String color,
                   final int type) {
            this.diameter = (float) diameter;
            this.holes = holes;
            this.width = (float) width;
            this.pcd = (float) pcd;
            this.et = (float) et;
            this.dia = (float) dia;
            this.color = color;
            this.type = type;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Write order is width, diameter, pcd, et, dia, color, holes, type, which differs from the
         * constructor's parameter order. The Parcel constructor must read in this exact order.
         */
        @Override
        public void writeToParcel(final Parcel parcel, final int flags) {
            parcel.writeFloat(width);
            parcel.writeFloat(diameter);
            parcel.writeFloat(pcd);
            parcel.writeFloat(et);
            parcel.writeFloat(dia);
            parcel.writeString(color);
            parcel.writeInt(holes);
            parcel.writeInt(type);
        }

        public static final Creator<Rim> CREATOR = new Creator<Rim>() {

            @Override
            public Rim createFromParcel(Parcel in) {
                return new Rim(in);
            }

            @Override
            public Rim[] newArray(int size) {
                return new Rim[size];
            }
        };

        private Rim(final Parcel in) {
            width = in.readFloat();
            diameter = in.readFloat();
            pcd = in.readFloat();
            et = in.readFloat();
            dia = in.readFloat();
            color = in.readString();
            holes = in.readInt();
            type = in.readInt();
        }

        /**
         * Example: width 7, diameter 16, holes 5, pcd 114.3, dia 67.1, et 45 gives "7.0x16/5x114.3
         * D67.1 ET45". Width always shows one decimal through getFloat1, while the other numbers
         * go through getVarFloat.
         */
        public String getRowDescription() {
            StringBuilder sb = new StringBuilder();
            sb.append(getFloat1(width)).append('x').append(getVarFloat(diameter)).append('/')
                    .append(holes).append('x').append(getVarFloat(pcd)).append(' ')
                    .append('D').append(getVarFloat(dia));
            // An et missing from JSON is NaN, and then the ET part is left out, giving for example
            // "7.0x16/5x114.3 D67.1".
            if (!Double.isNaN(et)) {
                sb.append(' ').append("ET").append(getVarFloat(et));
            }
            return sb.toString();
        }

        public String getDetailedDescription() {
            // Needs the context held by SyroniaManager for the localized labels.
            Context context = SyroniaManager.getInstance().getContext();

            // Besides null and empty, the text "null" (what optString yields for a JSON null) also
            // counts as no colour. In that case the description starts directly with the size
            // line.
            String colorLine = (color == null || color.equals("") || color.equals("null") ?
                    "" : context.getString(R.string.color) + ": " + color);
            StringBuilder sb = new StringBuilder().append(colorLine);
            if (sb.length() > 0) {
                sb.append('\n');
            }

            // Builds the size, holes, PCD, DIA and ET lines. Diameter gets an inch mark and the
            // others the localized mm unit.
            sb.append(context.getString(R.string.width)).append(" x ").append(context.getString(R.string.diameter)).append(": ")
                    .append(getFloat1(width)).append('x').append(getVarFloat(diameter))
                    .append('"').append('\n')

                    .append(context.getString(R.string.holes)).append(": ")
                    .append(holes).append('\n')

                    .append(context.getString(R.string.pcd)).append(": ")
                    .append(getVarFloat(pcd)).append(' ').append(context.getString(R.string.mm))
                    .append('\n')

                    .append(context.getString(R.string.dia)).append(": ")
                    .append(getVarFloat(dia)).append(' ').append(context.getString(R.string.mm))
                    .append('\n')

                    .append(context.getString(R.string.et)).append(": ")
                    .append(getVarFloat(et)).append(' ').append(context.getString(R.string.mm));

            return sb.toString();
        }
    }

    /**
     * Shop data attached to each offer. It is written and read in the order id, cityId, name.
     */
    public static class Shop implements Parcelable {

        public final long id;
        public final int cityId;
        public final String name;

        public Shop(final long id, final int cityId, final String name) {
            this.id = id;
            this.cityId = cityId;
            this.name = name;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel parcel, final int flags) {
            parcel.writeLong(id);
            parcel.writeInt(cityId);
            parcel.writeString(name);
        }

        public static final Creator<Shop> CREATOR = new Creator<Shop>() {

            @Override
            public Shop createFromParcel(Parcel in) {
                return new Shop(in);
            }

            @Override
            public Shop[] newArray(int size) {
                return new Shop[size];
            }
        };

        private Shop(final Parcel in) {
            id = in.readLong();
            cityId = in.readInt();
            name = in.readString();
        }
    }

    /**
     * season holds a Season drawable resource id rather than an ordinal, while applicability holds
     * an Applicability ordinal, as getFromJsonArray sets them.
     */
    public static class Tyre implements Parcelable {

        public final float diameter;
        public final float aspect;
        public final String loadIndex;
        public final float width;
        public final int season; // Season
        public final int applicability; // Applicability
        public final boolean studded;
        public final String speedRating;

        public Tyre(final double diameter, final double aspect, final String loadIndex,
                    final double width, final int season, final int applicability,
                    final boolean studded, final String speedRating) {
            this.diameter = (float) diameter;
            this.aspect = (float) aspect;
            this.loadIndex = loadIndex;
            this.width = (float) width;
            this.season = season;
            this.applicability = applicability;
            this.studded = studded;
            this.speedRating = speedRating;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * studded is written as a boxed Boolean through writeSerializable and read back by a cast
         * in the Parcel constructor. The two field orders must match.
         */
        @Override
        public void writeToParcel(final Parcel parcel, final int flags) {
            parcel.writeFloat(diameter);
            parcel.writeFloat(aspect);
            parcel.writeString(loadIndex);
            parcel.writeFloat(width);
            parcel.writeInt(season);
            parcel.writeInt(applicability);
            parcel.writeSerializable(studded);
            parcel.writeString(speedRating);
        }

        public static final Creator<Tyre> CREATOR = new Creator<Tyre>() {

            @Override
            public Tyre createFromParcel(Parcel in) {
                return new Tyre(in);
            }

            @Override
            public Tyre[] newArray(int size) {
                return new Tyre[size];
            }
        };

        private Tyre(final Parcel in) {
            diameter = in.readFloat();
            aspect = in.readFloat();
            loadIndex = in.readString();
            width = in.readFloat();
            season = in.readInt();
            applicability = in.readInt();
            // Casts to Boolean and unboxes it into the primitive field.
            studded = (Boolean) in.readSerializable();
            speedRating = in.readString();
        }

        /**
         * Example: width 205, aspect 55, diameter 16, load index "91", speed rating "V" gives "
         * 205/55 R16 91V", always with a leading space.
         */
        public String getRowDescription() {
            // optString turns a JSON null into the text "null", which is left out here too.
            return " " + getVarFloat(width) + "/" + getVarFloat(aspect) + " R"
                    + getVarFloat(diameter) + " " + (loadIndex == null || loadIndex.equals("null") ? "" : loadIndex)
                    + (speedRating.equals("null") ? "" : speedRating);
        }

        /**
         * Lines come in this order: season, vehicle type, width, aspect, diameter, speed index,
         * load index, studded. The load-index text begins with its own newline and is appended
         * right after the speed index.
         */
        public String getDetailedDescription() {
            Context context = SyroniaManager.getInstance().getContext();

            String loadIndexString;
            // A missing, empty or "null" load index prints the no-data text.
            if (loadIndex == null || loadIndex.equals("") || loadIndex.equals("null")) {
                loadIndexString = '\n' + context.getString(R.string.loadIndex) + ": "
                                          + context.getString(R.string.no_data);
            } else {
                String loadText;
                try {
                    // The constant name is "I" plus the index, so "91" finds I91 and yields "615"
                    // plus the kg word. Any index outside the table, or with other characters,
                    // makes valueOf throw IllegalArgumentException, and the raw index is shown
                    // alone.
                    loadText = LoadIndex.valueOf("I" + loadIndex).text;
                } catch (IllegalArgumentException e) {
                    loadText = null;
                }
                if (loadText == null) {
                    loadIndexString = '\n' + context.getString(R.string.loadIndex) + ": "
                                              + loadIndex;
                } else {
                    loadIndexString = '\n' + context.getString(R.string.loadIndex) + ": "
                                              + loadIndex + " (" + loadText + ")";
                }
            }

            String speedIndex;
            String speedIndexMeaning = "";
            // The rating must match a constant name exactly. "V" gives the up-to word plus 240 and
            // the km/h unit, and "ZR" gives the more-than word plus 240. Any other code throws, is
            // caught, and only the raw code is shown.
            if (!speedRating.equals("")) {
                String speedText;
                try {
                    speedText = SpeedIndex.valueOf(speedRating).text;
                } catch (IllegalArgumentException e) {
                    speedText = null;
                }
                if (speedText != null) {
                    speedIndexMeaning = " (" + speedText + ' ' + context.getString(R.string.kmh) + ')';
                }
            }
            if (speedRating.equals("")) {
                speedIndex = context.getString(R.string.no_data);
            } else {
                speedIndex = speedRating + speedIndexMeaning;
            }

            // season holds a drawable id. byDrawResource maps it back to a Season, and any unknown
            // id falls to U with its no-data text.
            String seasonStr = context.getString(Season.byDrawResource(season).stringResource);
            seasonStr = context.getString(R.string.season) + ": " + seasonStr + '\n';

            // applicability is used directly as an index into values(), so it must be an ordinal
            // from 0 to 4, as parsing produces.
            String automobileTypeStr = context.getString(R.string.automobileType) + ": "
                    + context.getString(Applicability.values()[applicability].stringResource) + '\n';

            return new StringBuilder()
                    .append(seasonStr)
                    .append(automobileTypeStr)
                    .append(context.getString(R.string.width)).append(": ").append(getVarFloat(width))
                    .append(' ').append(context.getString(R.string.mm)).append('\n')

                    .append(context.getString(R.string.aspect)).append(": ")
                    .append(getVarFloat(aspect)).append(" %").append('\n')

                    .append(context.getString(R.string.diameter)).append(": ")
                    .append(getVarFloat(diameter)).append('"').append('\n')

                    .append(context.getString(R.string.speedIndex)).append(": ")
                    .append(speedIndex).append(loadIndexString).append('\n')

                    .append(context.getString(R.string.studded)).append(": ")
                    .append((studded ? context.getString(R.string.yes) : context.getString(R.string.no)))
                    .toString();
        }
    }

    /**
     * Format patterns for the first argument with two, one and zero decimals, used by the number
     * formatters below.
     */
    public static final String float2Symbols = "%1$.2f";
    public static final String float1Symbol = "%1$.1f";
    public static final String float0Symbols = "%1$.0f";
    /**
     * Filled once by the static initializer below and read when SpeedIndex and LoadIndex build
     * their constant texts.
     */
    private static String to, moreThan, kgPerTyre;

    static {
        // Class initialization needs SyroniaManager to already hold a context; touching
        // Accessory before that fails.
        Context context = SyroniaManager.getInstance().getContext();
        // The trailing space separates the localized word from the number appended by the
        // SpeedIndex constants.
        to = context.getString(R.string.upto) + " ";
        moreThan = context.getString(R.string.moreThan) + " ";
        kgPerTyre = context.getString(R.string.kg);
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * Parsing maps a code to a constant by name and Rim.type stores the ordinal. Reordering these
     * constants would change the meaning of stored and parceled type values.
     */
    public enum RimType {

        U(R.string.no_data), // Rim doesn't has RimType (or RimType is unknown)
        S(R.string.steel),
        A(R.string.alloy),
        F(R.string.forged);

        public final int stringResource;

        RimType(final int stringResource) {
            this.stringResource = stringResource;
        }
    }

    /**
     * Tyre.season stores drawResource, and byDrawResource maps it back to the constant.
     */
    public enum Season {

        U(R.drawable.empty, R.string.no_data), // Tyre doesn't has Season (or Season is unknown)
        S(R.drawable.ico_summer, R.string.summer),
        W(R.drawable.ico_winter, R.string.winter),
        A(R.drawable.ico_allseason, R.string.all);

        public final int drawResource;
        public final int stringResource;

        Season(final int drawResource, final int stringResource) {
            this.drawResource = drawResource;
            this.stringResource = stringResource;
        }

        /**
         * Switches on drawable ids. R.drawable.empty and any id not listed both give U.
         */
        public static Season byDrawResource(final int drawResource) {
            switch (drawResource) {
                case R.drawable.ico_allseason:
                    return A;
                case R.drawable.ico_summer:
                    return S;
                case R.drawable.ico_winter:
                    return W;
                case R.drawable.empty:
                default:
                    return U;
            }
        };
    }

    /**
     * Tyre.applicability stores the ordinal and getDetailedDescription indexes values() with it.
     * The constant order is therefore part of the stored and parceled data.
     */
    public enum Applicability {

        U(R.string.no_data), // Tyre doesn't has Applicability (or Applicability is unknown)
        C(R.string.carAuto),
        O(R.string.offroad),
        T(R.string.truck),
        M(R.string.moto);

        public final int stringResource;

        Applicability(final int stringResource) {
            this.stringResource = stringResource;
        }
    }

    /**
     * Each constant name is "I" followed by a load index, and the argument is the kg figure shown
     * for it. The code only finds constants by name through valueOf, so their grouping here has no
     * effect.
     */
    private enum LoadIndex {

        I62(265),
        I75(387),
        I88(560),

        I63(272),
        I76(400),
        I89(580),

        I64(280),
        I77(412),
        I90(600),

        I65(290),
        I78(425),
        I91(615),

        I66(300),
        I79(437),
        I92(630),

        I67(307),
        I80(450),
        I93(650),

        I68(315),
        I81(462),
        I94(670),

        I69(325),
        I82(475),
        I95(690),

        I70(335),
        I83(487),
        I96(710),

        I71(345),
        I84(500),
        I97(730),

        I72(355),
        I85(515),
        I98(750),

        I73(365),
        I86(530),
        I99(775),

        I74(375),
        I87(545),
        I100(800),

        I101(825),
        I114(1180),

        I102(850),
        I115(1215),

        I103(875),
        I116(1250),

        I104(900),
        I117(1285),

        I105(925),
        I118(1320),

        I106(950),
        I119(1360),

        I107(975),
        I120(1400),

        I108(1000),
        I121(1450),

        I109(1030),
        I122(1500),

        I110(1060),
        I123(1550),

        I111(1090),
        I124(1600),

        I112(1120),
        I125(1650),

        I113(1150),
        I126(1700);

        public final String text;

        /**
         * Text is the number, a space and the kg word. Reading kgPerTyre runs Accessory's static
         * initializer first if it has not run yet.
         */
        LoadIndex(final int kg) {
            text = kg + " " + kgPerTyre;
        }
    }

    /**
     * Constant names equal speed-rating codes. Each text is the up-to or more-than word plus a
     * number, and the km/h unit is appended later by Tyre.
     */
    private enum SpeedIndex {

        A1(to + "5"),
        A2(to + "10"),
        A3(to + "15"),
        A4(to + "20"),
        A5(to + "25"),
        A6(to + "30"),
        A7(to + "35"),
        A8(to + "40"),
        B(to + "50"),
        C(to + "60"),
        D(to + "65"),
        E(to + "70"),
        F(to + "80"),
        G(to + "90"),
        J(to + "100"),
        K(to + "110"),
        L(to + "120"),
        M(to + "130"),
        N(to + "140"),
        P(to + "150"),
        Q(to + "160"),
        R(to + "170"),
        S(to + "180"),
        T(to + "190"),
        U(to + "200"),
        H(to + "210"),
        V(to + "240"),
        W(to + "270"),
        Y(to + "300"),
        VR(moreThan + "210"),
        ZR(moreThan + "240");

        public final String text;

        SpeedIndex(final String text) {
            this.text = text;
        }
    }

    public final long id;
    public final long categoryId;
    /**
     * Null when the JSON had no images array or an empty one.
     */
    public final ImageUrl[] imageUrls;
    /**
     * Null when offers_count is missing or not positive. The single-offer constructor always sets
     * exactly one element.
     */
    public final Offer[] offers;
    public final String title;
    public final String description;
    public final String shortDescription;
    public final String characteristics;
    /**
     * From JSON at most one of rim and tyre is non-null, chosen by the "type" field. Both are null
     * for other types.
     */
    public final Rim rim;
    public final Tyre tyre;
    /**
     * From JSON never null: an empty array when car_indexes is missing.
     */
    public final int[] carIndexes;

    public final double rating;

    /**
     * Taken from offers_min_price, with 0 when the key is missing.
     */
    public final double minPrice;

    /**
     * Null when the JSON item has no make object.
     */
    public final AccessoriesTypesActivity.Make make;
    public final long modelId;

    public Accessory(final long id, final long categoryId,
                     final Offer[] offers, final ImageUrl[] imageUrls,
                     final String title, final String description, final String shortDescription,
                     final String characteristics,
                     final Rim rim, final Tyre tyre,
                     final int[] carIndexes, final double rating,
                     final double minPrice, final AccessoriesTypesActivity.Make make, final long modelId) {
        this.id = id;
        this.categoryId = categoryId;
        this.offers = offers;
        this.imageUrls = imageUrls;
        this.title = title;
        this.description = description;
        this.shortDescription = shortDescription;
        this.characteristics = characteristics;
        this.rim = rim;
        this.tyre = tyre;
        this.carIndexes = carIndexes;
        this.rating = rating;
        this.minPrice = minPrice;
        this.make = make;
        this.modelId = modelId;
    }

    /**
     * Copies every field from the source except offers, which holds only the given offer. Arrays
     * and nested objects are shared by reference, and minPrice is copied from the source, not
     * taken from the offer.
     */
    public Accessory(final Accessory accessory, final Offer offer) {
        this.id = accessory.id;
        this.categoryId = accessory.categoryId;
        this.offers = new Offer[] {offer};
        this.imageUrls = accessory.imageUrls;
        this.title = accessory.title;
        this.description = accessory.description;
        this.shortDescription = accessory.shortDescription;
        this.characteristics = accessory.characteristics;
        this.rim = accessory.rim;
        this.tyre = accessory.tyre;
        this.carIndexes = accessory.carIndexes;
        this.rating = accessory.rating;
        this.minPrice = accessory.minPrice;
        this.make = accessory.make;
        this.modelId = accessory.modelId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor exactly. writeParcelableArray also accepts
     * null arrays, which read back as null.
     */
    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeLong(id);
        parcel.writeLong(categoryId);
        parcel.writeParcelableArray(offers, 0);
        parcel.writeParcelableArray(imageUrls, 0);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(shortDescription);
        parcel.writeString(characteristics);
        parcel.writeParcelable(rim, 0);
        parcel.writeParcelable(tyre, 0);
        parcel.writeIntArray(carIndexes);
        parcel.writeDouble(rating);
        parcel.writeDouble(minPrice);
        parcel.writeParcelable(make, 0);
        parcel.writeLong(modelId);
    }

    /**
     * Used by readParcelable, for example when an OfferInfo is rebuilt from a Parcel.
     */
    public static final Creator<Accessory> CREATOR = new Creator<Accessory>() {

        @Override
        public Accessory createFromParcel(Parcel in) {
            return new Accessory(in);
        }

        @Override
        public Accessory[] newArray(int size) {
            return new Accessory[size];
        }
    };

    // One element beyond the page size signals that more pages follow; it is left out of the result
    public static Accessory[] getFromJsonString(
            final String jString, final SearchAccessories.EndCheck end, final int pageSize) throws JSONException {
        JSONArray array = new JSONArray(jString);
        // Reports the page result through the caller's EndCheck object. With pageSize 20, a
        // 21-element array sets end to false and returns the first 20 items, while 20 or fewer
        // elements set end to true and return all of them.
        end.end = (array.length() <= pageSize);
        return (end.end ? getFromJsonArray(array, 0) : getFromJsonArray(array, 1));
    }

    /**
     * Parses the whole array without any page check.
     */
    public static Accessory[] getFromJsonString(final String jString) throws JSONException {
        return getFromJsonArray(new JSONArray(jString), 0);
    }

    /**
     * dif is how many trailing elements are skipped. getJSONObject throws JSONException if an
     * element is not an object.
     */
    private static Accessory[] getFromJsonArray(final JSONArray array, final int dif)
            throws JSONException {
        Accessory[] ac = new Accessory[array.length() - dif];
        for (int i = 0; i < ac.length; i++) {
            JSONObject ao = array.getJSONObject(i);

            JSONArray imagesArray = ao.optJSONArray("images");
            ImageUrl[] images = null;
            // An empty images array is treated like a missing one, so images stays null.
            if ((imagesArray != null) && (imagesArray.length() > 0)) {
                images = new ImageUrl[imagesArray.length()];
                for (int j = 0; j < imagesArray.length(); j++) {
                    images[j] = new ImageUrl(
                            imagesArray.getJSONObject(j).optString("original"),
                            imagesArray.getJSONObject(j).optString("thumbnail"),
                            imagesArray.getJSONObject(j).optString("comment"));
                }
            }

            // optString returns an empty string for a missing type and "null" for a JSON null, and
            // both skip the extra block. Any other type needs an "extra" object, or getJSONObject
            // throws, even when the type is neither tyre nor rim.
            String type = ao.optString("type");
            Rim rim = null;
            Tyre tyre = null;
            if ((type != null) && !type.equals("") && !type.equals("null")) {
                JSONObject extra = ao.getJSONObject("extra");
                if (type.equals("tyre")) {
                    // Season, Applicability and RimType codes must match enum constant names
                    // exactly; a missing code reads as U (unknown). Any other code makes valueOf
                    // throw IllegalArgumentException, which is not a JSONException. Season is
                    // stored as its drawable id, applicability as an ordinal, and any non-zero
                    // "studded" counts as studded.
                    tyre = new Tyre(
                            extra.optDouble("diameter"),
                            extra.optDouble("aspect"),
                            extra.optString("load_index"),
                            extra.optDouble("width"),
                            Season.valueOf(extra.optString("season", "U")).drawResource,
                            Applicability.valueOf(extra.optString("applicability", "U")).ordinal(),
                            (0 != extra.optInt("studded")),
                            extra.optString("speed_rating"));
                } else if (type.equals("rim")) {
                    // Missing numbers become NaN through optDouble, and missing holes becomes 0.
                    rim = new Rim(
                            extra.optDouble("diameter"),
                            extra.optDouble("dia"),
                            extra.optDouble("width"),
                            extra.optDouble("pcd"),
                            extra.optDouble("et"),
                            extra.optInt("holes"),
                            extra.optString("color"),
                            RimType.valueOf(extra.optString("type", "U")).ordinal());
                }
            }

            Offer[] offers = null;
            // The loop count comes from offers_count, not from the offers array length. The array
            // must hold at least that many objects or getJSONObject throws, and any extra elements
            // are ignored.
            int offersCount = ao.optInt("offers_count");
            if (offersCount > 0) {
                offers = new Offer[offersCount];
                JSONArray ofArray = ao.getJSONArray("offers");
                for (int j = 0; j < offersCount; j++) {
                    JSONObject offerJson = ofArray.getJSONObject(j);
                    JSONObject shopJson = offerJson.getJSONObject("shop");
                    Shop sh = new Shop(
                            shopJson.optLong("id"),
                            shopJson.optInt("city_id"),
                            shopJson.optString("name"));
                    offers[j] = new Offer(
                            offerJson.optLong("id"),
                            offerJson.optString("url"),
                            sh,
                            offerJson.optDouble("price"));
                }
            }

            int[] ci;
            // Entries that are not integers become 0 through optInt.
            JSONArray ia = ao.optJSONArray("car_indexes");
            if (ia != null) {
                int count = ia.length();
                ci = new int[count];
                for (int j = 0; j < count; j++) {
                    ci[j] = ia.optInt(j);
                }
            } else {
                ci = new int[0];
            }

            // An item without a make object gets no make.
            JSONObject mo = ao.optJSONObject("make");
            AccessoriesTypesActivity.Make m = mo == null ? null : new AccessoriesTypesActivity.Make(
                    mo.optLong("id"),
                    0,
                    mo.optString("name"));

            // A missing rating becomes NaN, and a missing offers_min_price becomes 0.
            ac[i] = new Accessory(
                    ao.optLong("id"),
                    ao.optLong("category_id"),
                    offers,
                    images,
                    ao.optString("title"),
                    ao.optString("description"),
                    ao.optString("short_description"),
                    ao.optString("characteristics"),
                    rim,
                    tyre,
                    ci,
                    ao.optDouble("rating"),
                    ao.optDouble("offers_min_price", 0),
                    m,
                    ao.optLong("model_id"));
        }
        return ac;
    }

    /**
     * Reads fields in the same order writeToParcel wrote them.
     */
    private Accessory(final Parcel in) {
        id = in.readLong();
        categoryId = in.readLong();
        // Copied element by element for the same array-type reason as ImageUrl.getArrayFromParcel.
        Parcelable[] offersParcelable = in.readParcelableArray(Offer.class.getClassLoader());
        if (offersParcelable != null) {
            int i = 0;
            offers = new Offer[offersParcelable.length];
            for (Parcelable p : offersParcelable) {
                offers[i++] = (Offer) p;
            }
        } else {
            offers = null;
        }
        imageUrls = ImageUrl.getArrayFromParcel(in);
        title = in.readString();
        description = in.readString();
        shortDescription = in.readString();
        characteristics = in.readString();
        rim = in.readParcelable(Rim.class.getClassLoader());
        tyre = in.readParcelable(Tyre.class.getClassLoader());
        // Pairs with writeIntArray, and returns null only if null was written.
        carIndexes = in.createIntArray();
        rating = in.readDouble();
        minPrice = in.readDouble();
        make = in.readParcelable(AccessoriesTypesActivity.Make.class.getClassLoader());
        modelId = in.readLong();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public int compareTo(Accessory another) {
        // Sorts ascending by modelId, so items of the same model compare as 0.
        return Long.valueOf(modelId).compareTo(another.modelId);
    }

    public String getRowDescription() {
        // Uses tyre first, then rim, then shortDescription, and returns an empty string when the
        // short description is null or the text "null".
        return ((tyre != null) ? tyre.getRowDescription() :
               ((rim != null) ? rim.getRowDescription() :
                (((shortDescription != null) && !shortDescription.equals("null")) ?
                        shortDescription : "")));
    }

    public String getDetailedDescription() {
        // Same priority as getRowDescription, but builds the multi-line localized form for tyres
        // and rims.
        return ((tyre != null) ? tyre.getDetailedDescription() :
               ((rim != null) ? rim.getDetailedDescription() :
                (((shortDescription != null) && !shortDescription.equals("null")) ?
                        shortDescription : "")));
    }

    /**
     * Formats with two decimals under Locale.FRANCE, then trims trailing zeros. For 1.80 the
     * second decimal is '0' and the first is not, so it returns getFloat1, "1.8". For 1.00 both
     * are '0', so it returns getFloat0, "1". Otherwise the two-decimal French-locale text is
     * returned unchanged.
     */
    private static String getVarFloat(final double value) {
        String tmp = String.format(Locale.FRANCE, float2Symbols, value), tmp0, tmp1;
        tmp1 = tmp.replace('.', ',');
        // Looks at the character two places after the comma, which is the second decimal digit.
        tmp0 = tmp1.charAt(tmp1.indexOf(',') + 2) == '0' ? "0" : "";
        if (tmp0.equals("0")) {
            // 1.80 -> 1.8
            // 1.50 -> 1.5
            if (tmp.charAt(tmp.indexOf(',') + 1) != '0') {
                tmp = getFloat1(value);
            }
            // 1.00 -> 1
            else {
                tmp = getFloat0(value);
            }
        }
        return tmp;
    }

    private static String getFloat1(final double value) {
        // Locale.US makes the decimal separator a dot whatever the device locale is.
        return String.format(Locale.US, float1Symbol, value);
    }

    /**
     * Two decimals with a dot separator, for example 12.5 gives "12.50".
     */
    public static String floatToString2(final double value) {
        return String.format(Locale.US, float2Symbols, value);
    }

    public static String getFloat0(final double value) {
        // Rounds to a whole number with a dot-locale format. String.format rounds half up, so 2.5
        // gives "3".
        return String.format(Locale.US, float0Symbols, value);
    }
}
