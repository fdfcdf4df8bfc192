/*
 * Builds, once at class initialization, a fixed table of five card brands and publishes it through
 * the static cardSchemes field. Each brand is one CardBrandDto that joins a code and display name,
 * fourteen BrandImageDto icon entries, the leading digits that identify the brand, the digit
 * positions where a formatted number is split, the allowed number lengths and a SecurityCodeRule.
 * Every list is built before the brand that uses it, and the brands array is filled in slot order
 * before being wrapped. No method runs here; readers only ever see the finished list.
 */
package com.sydalia.direct.internal;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;

public abstract class CardSchemes2 {
    /**
     * Holds CardBrandDto entries in the order Visa, Mastercard, Maestro, American Express, Diners.
     * It is assigned as the last step of the static block, so class initialization guarantees any
     * reader sees all five entries.
     */
    public static final List cardSchemes;

    // Built-in card brands: icons, number prefixes, digit gaps, number lengths and security code rule.
    static {
        // Sized to exactly five; adding a brand means enlarging this array and filling the new
        // slot before the list is built at the end.
        CardBrandDto[] brands = new CardBrandDto[5];
        Object cardBrandCompanion = CardBrandDto.Companion;
        // Fourteen entries: seven densities, each once with the flag false for the plain icon and
        // once with true for the variant under the background path.
        BrandImageDto[] visaImages = new BrandImageDto[14];
        Object brandImageCompanion = BrandImageDto.Companion;
        // The densities are reused by every brand, always in the order SVG, HDPI, LDPI, MDPI,
        // XHDPI, XXHDPI, XXXHDPI, which is not sorted by size.
        IconDensity svg = IconDensity.SVG;
        IconStyle.Companion iconStyleCompanion = IconStyle.Companion;
        visaImages[0] = new BrandImageDto(svg, false, "https://static.cards.example/images/mobile/input-icons/VI.svg");
        IconDensity hdpi = IconDensity.HDPI;
        visaImages[1] = new BrandImageDto(hdpi, false, "https://static.cards.example/images/mobile/input-icons/small/VI-hdpi.png");
        IconDensity ldpi = IconDensity.LDPI;
        visaImages[2] = new BrandImageDto(ldpi, false, "https://static.cards.example/images/mobile/input-icons/small/VI-ldpi.png");
        IconDensity mdpi = IconDensity.MDPI;
        visaImages[3] = new BrandImageDto(mdpi, false, "https://static.cards.example/images/mobile/input-icons/small/VI-mdpi.png");
        IconDensity xhdpi = IconDensity.XHDPI;
        visaImages[4] = new BrandImageDto(xhdpi, false, "https://static.cards.example/images/mobile/input-icons/small/VI-xhdpi.png");
        IconDensity xxhdpi = IconDensity.XXHDPI;
        visaImages[5] = new BrandImageDto(xxhdpi, false, "https://static.cards.example/images/mobile/input-icons/small/VI-xxhdpi.png");
        IconDensity xxxhdpi = IconDensity.XXXHDPI;
        visaImages[6] = new BrandImageDto(xxxhdpi, false, "https://static.cards.example/images/mobile/input-icons/small/VI-xxxhdpi.png");
        // From this index on, the second argument is true and each path adds a background segment;
        // indices 7 to 13 repeat the density order of indices 0 to 6.
        visaImages[7] = new BrandImageDto(svg, true, "https://static.cards.example/images/mobile/input-icons/background/VI.svg");
        visaImages[8] = new BrandImageDto(hdpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/VI-hdpi.png");
        visaImages[9] = new BrandImageDto(ldpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/VI-ldpi.png");
        visaImages[10] = new BrandImageDto(mdpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/VI-mdpi.png");
        visaImages[11] = new BrandImageDto(xhdpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/VI-xhdpi.png");
        visaImages[12] = new BrandImageDto(xxhdpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/VI-xxhdpi.png");
        visaImages[13] = new BrandImageDto(xxxhdpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/VI-xxxhdpi.png");
        // The vararg overload is called with the whole array, so the list holds the fourteen
        // images rather than one array element.
        List visaImageList = CollectionsKt.listOf(visaImages);
        // Prefixes are plain integers of varying length; for Visa the single entry 4 covers every
        // number whose first digit is 4.
        List visaPrefixes = CollectionsKt.listOf(4);
        // Read as digit offsets, gaps 4, 8 and 12 on a sixteen-digit number give four groups of
        // four, for example 4111 1111 1111 1111. Mastercard and Maestro reuse the same offsets.
        List visaGaps = CollectionsKt.listOf(4, 8, 12);
        List visaLengths = CollectionsKt.listOf(16);
        Object securityCodeCompanion = SecurityCodeRule.Companion;
        List visaCodeLengths = CollectionsKt.listOf(3);
        // The label is the same text for all five brands; only the list of accepted code lengths
        // changes, here a single length of 3.
        SecurityCodeRule visaSecurityCode = new SecurityCodeRule("Security Code", visaCodeLengths);
        // The fifth argument is null and the sixth is "standard" for every brand in this table.
        brands[0] = new CardBrandDto("VI", "Visa", visaImageList, visaPrefixes, null, "standard", visaGaps, visaLengths, visaSecurityCode);
        BrandImageDto[] mastercardImages = new BrandImageDto[14];
        mastercardImages[0] = new BrandImageDto(svg, false, "https://static.cards.example/images/mobile/input-icons/MC.svg");
        mastercardImages[1] = new BrandImageDto(hdpi, false, "https://static.cards.example/images/mobile/input-icons/small/MC-hdpi.png");
        mastercardImages[2] = new BrandImageDto(ldpi, false, "https://static.cards.example/images/mobile/input-icons/small/MC-ldpi.png");
        mastercardImages[3] = new BrandImageDto(mdpi, false, "https://static.cards.example/images/mobile/input-icons/small/MC-mdpi.png");
        mastercardImages[4] = new BrandImageDto(xhdpi, false, "https://static.cards.example/images/mobile/input-icons/small/MC-xhdpi.png");
        mastercardImages[5] = new BrandImageDto(xxhdpi, false, "https://static.cards.example/images/mobile/input-icons/small/MC-xxhdpi.png");
        mastercardImages[6] = new BrandImageDto(xxxhdpi, false, "https://static.cards.example/images/mobile/input-icons/small/MC-xxxhdpi.png");
        mastercardImages[7] = new BrandImageDto(svg, true, "https://static.cards.example/images/mobile/input-icons/background/MC.svg");
        mastercardImages[8] = new BrandImageDto(hdpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/MC-hdpi.png");
        mastercardImages[9] = new BrandImageDto(ldpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/MC-ldpi.png");
        mastercardImages[10] = new BrandImageDto(mdpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/MC-mdpi.png");
        mastercardImages[11] = new BrandImageDto(xhdpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/MC-xhdpi.png");
        mastercardImages[12] = new BrandImageDto(xxhdpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/MC-xxhdpi.png");
        mastercardImages[13] = new BrandImageDto(xxxhdpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/MC-xxxhdpi.png");
        List mastercardImageList = CollectionsKt.listOf(mastercardImages);
        // Read as leading digits, the four-digit entries 2221 to 2229, then 223 to 229, 23 to 26,
        // 270, 271 and 2720 together cover every number whose first four digits lie from 2221
        // through 2720; for example 2500 matches 25 and 2715 matches 271. The single 5 covers any
        // number starting with 5.
        List mastercardPrefixes = CollectionsKt.listOf(5, 2221, 2222, 2223, 2224, 2225, 2226, 2227, 2228, 2229, 223, 224, 225, 226, 227, 228, 229, 23, 24, 25, 26, 270, 271, 2720);
        List mastercardGaps = CollectionsKt.listOf(4, 8, 12);
        List mastercardLengths = CollectionsKt.listOf(16);
        List mastercardCodeLengths = CollectionsKt.listOf(3);
        SecurityCodeRule mastercardSecurityCode = new SecurityCodeRule("Security Code", mastercardCodeLengths);
        brands[1] = new CardBrandDto("MC", "Mastercard", mastercardImageList, mastercardPrefixes, null, "standard", mastercardGaps, mastercardLengths, mastercardSecurityCode);
        // Same fourteen-entry layout and density order as the Visa and Mastercard images, built
        // inline.
        List maestroImageList = CollectionsKt.listOf(new BrandImageDto[]{new BrandImageDto(svg, false, "https://static.cards.example/images/mobile/input-icons/MS.svg"), new BrandImageDto(hdpi, false, "https://static.cards.example/images/mobile/input-icons/small/MS-hdpi.png"), new BrandImageDto(ldpi, false, "https://static.cards.example/images/mobile/input-icons/small/MS-ldpi.png"), new BrandImageDto(mdpi, false, "https://static.cards.example/images/mobile/input-icons/small/MS-mdpi.png"), new BrandImageDto(xhdpi, false, "https://static.cards.example/images/mobile/input-icons/small/MS-xhdpi.png"), new BrandImageDto(xxhdpi, false, "https://static.cards.example/images/mobile/input-icons/small/MS-xxhdpi.png"), new BrandImageDto(xxxhdpi, false, "https://static.cards.example/images/mobile/input-icons/small/MS-xxxhdpi.png"), new BrandImageDto(svg, true, "https://static.cards.example/images/mobile/input-icons/background/MS.svg"), new BrandImageDto(hdpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/MS-hdpi.png"), new BrandImageDto(ldpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/MS-ldpi.png"), new BrandImageDto(mdpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/MS-mdpi.png"), new BrandImageDto(xhdpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/MS-xhdpi.png"), new BrandImageDto(xxhdpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/MS-xxhdpi.png"), new BrandImageDto(xxxhdpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/MS-xxxhdpi.png")});
        // This list mixes Integer and IntRange elements, so anything reading a brand's prefixes
        // has to handle both types. The ranges are six-digit, inclusive at both ends; 506699 to
        // 506778 is left out between them, so a number beginning 506700 matches none of them,
        // while its first digit 5 still matches the Mastercard prefix. A number starting 57
        // matches both Maestro's 56..59 and Mastercard's 5; this table does not decide between
        // them.
        List maestroPrefixes = CollectionsKt.listOf(493698, new IntRange(500000, 506698), new IntRange(506779, 508999), new IntRange(56, 59), 63, 67, 6);
        List maestroGaps = CollectionsKt.listOf(4, 8, 12);
        List maestroLengths = CollectionsKt.listOf(16);
        List maestroCodeLengths = CollectionsKt.listOf(3);
        SecurityCodeRule maestroSecurityCode = new SecurityCodeRule("Security Code", maestroCodeLengths);
        brands[2] = new CardBrandDto("MS", "Maestro", maestroImageList, maestroPrefixes, null, "standard", maestroGaps, maestroLengths, maestroSecurityCode);
        List amexImageList = CollectionsKt.listOf(new BrandImageDto[]{new BrandImageDto(svg, false, "https://static.cards.example/images/mobile/input-icons/AE.svg"), new BrandImageDto(hdpi, false, "https://static.cards.example/images/mobile/input-icons/small/AE-hdpi.png"), new BrandImageDto(ldpi, false, "https://static.cards.example/images/mobile/input-icons/small/AE-ldpi.png"), new BrandImageDto(mdpi, false, "https://static.cards.example/images/mobile/input-icons/small/AE-mdpi.png"), new BrandImageDto(xhdpi, false, "https://static.cards.example/images/mobile/input-icons/small/AE-xhdpi.png"), new BrandImageDto(xxhdpi, false, "https://static.cards.example/images/mobile/input-icons/small/AE-xxhdpi.png"), new BrandImageDto(xxxhdpi, false, "https://static.cards.example/images/mobile/input-icons/small/AE-xxxhdpi.png"), new BrandImageDto(svg, true, "https://static.cards.example/images/mobile/input-icons/background/AE.svg"), new BrandImageDto(hdpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/AE-hdpi.png"), new BrandImageDto(ldpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/AE-ldpi.png"), new BrandImageDto(mdpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/AE-mdpi.png"), new BrandImageDto(xhdpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/AE-xhdpi.png"), new BrandImageDto(xxhdpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/AE-xxhdpi.png"), new BrandImageDto(xxxhdpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/AE-xxxhdpi.png")});
        // Two-digit prefixes: numbers starting 34 or 37.
        List amexPrefixes = CollectionsKt.listOf(34, 37);
        // Offsets 4 and 10 on a fifteen-digit number give groups of 4, 6 and 5, for example 3782
        // 822463 10005.
        List amexGaps = CollectionsKt.listOf(4, 10);
        List amexLengths = CollectionsKt.listOf(15);
        // The only brand that accepts two security code lengths, 3 or 4 digits.
        List amexCodeLengths = CollectionsKt.listOf(3, 4);
        SecurityCodeRule amexSecurityCode = new SecurityCodeRule("Security Code", amexCodeLengths);
        brands[3] = new CardBrandDto("AE", "American Express", amexImageList, amexPrefixes, null, "standard", amexGaps, amexLengths, amexSecurityCode);
        List dinersImageList = CollectionsKt.listOf(new BrandImageDto[]{new BrandImageDto(svg, false, "https://static.cards.example/images/mobile/input-icons/DC.svg"), new BrandImageDto(hdpi, false, "https://static.cards.example/images/mobile/input-icons/small/DC-hdpi.png"), new BrandImageDto(ldpi, false, "https://static.cards.example/images/mobile/input-icons/small/DC-ldpi.png"), new BrandImageDto(mdpi, false, "https://static.cards.example/images/mobile/input-icons/small/DC-mdpi.png"), new BrandImageDto(xhdpi, false, "https://static.cards.example/images/mobile/input-icons/small/DC-xhdpi.png"), new BrandImageDto(xxhdpi, false, "https://static.cards.example/images/mobile/input-icons/small/DC-xxhdpi.png"), new BrandImageDto(xxxhdpi, false, "https://static.cards.example/images/mobile/input-icons/small/DC-xxxhdpi.png"), new BrandImageDto(svg, true, "https://static.cards.example/images/mobile/input-icons/background/DC.svg"), new BrandImageDto(hdpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/DC-hdpi.png"), new BrandImageDto(ldpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/DC-ldpi.png"), new BrandImageDto(mdpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/DC-mdpi.png"), new BrandImageDto(xhdpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/DC-xhdpi.png"), new BrandImageDto(xxhdpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/DC-xxhdpi.png"), new BrandImageDto(xxxhdpi, true, "https://static.cards.example/images/mobile/input-icons/background/small/DC-xxxhdpi.png")});
        // Two-digit prefixes 30, 36, 38 and 39.
        List dinersPrefixes = CollectionsKt.listOf(30, 36, 38, 39);
        // Offsets 4 and 10 on a fourteen-digit number give groups of 4, 6 and 4.
        List dinersGaps = CollectionsKt.listOf(4, 10);
        List dinersLengths = CollectionsKt.listOf(14);
        List dinersCodeLengths = CollectionsKt.listOf(3);
        SecurityCodeRule dinersSecurityCode = new SecurityCodeRule("Security Code", dinersCodeLengths);
        brands[4] = new CardBrandDto("DC", "Diners", dinersImageList, dinersPrefixes, null, "standard", dinersGaps, dinersLengths, dinersSecurityCode);
        // Wraps the filled array as the published list; the assignment comes last so the field is
        // never seen partly built.
        cardSchemes = CollectionsKt.listOf(brands);
    }
}
