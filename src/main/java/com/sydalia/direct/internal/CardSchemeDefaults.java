/*
 * Holds a fixed list of card brand descriptions that is built once when the class loads and read
 * through its static field. The list has four CardBrandDto entries, coded "VI", "MS", "ME" and
 * "MC". Each entry is built from the same arguments in the same order: a code, a name string,
 * fourteen icon entries, a list of number prefixes, a pattern string or null, the string
 * "standard", the list 4, 8, 12, the list 16, and a SecurityCodeRule labelled "Security Code" with
 * the list 3. Apart from the code, name and icon paths, entries differ only in their prefix list
 * and pattern string. The value 493698 is both the "VI" pattern and the first "MS" prefix. The
 * three numbers in the "MS" and "MC" patterns are exactly the "ME" prefix list, so these entries
 * share values.
 */
package com.sydalia.direct.internal;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;

/**
 * Declared abstract with only a static field, so the data is reached through the class itself and
 * never through an instance.
 */
public abstract class CardSchemeDefaults {
    /**
     * Each icon list has fourteen BrandImageDto values in a fixed order. The first seven have the
     * flag false and cover the seven IconDensity values SVG, HDPI, LDPI, MDPI, XHDPI, XXHDPI and
     * XXXHDPI; the SVG sits in the top icon folder and the PNGs in its small subfolder. The second
     * seven repeat those densities with the flag true, under the background folder. Prefix lists
     * mix plain Integer values with kotlin IntRange values, so a reader of them gets objects of
     * both kinds. An IntRange includes both ends, so 56..59 stands for 56, 57, 58 and 59, and
     * 500000..506698 stands for 6,699 values. Prefixes range from one digit, such as 6, to six
     * digits, such as 493698, so one card number can start with several of them.
     */
    public static final List<CardBrandDto> cardSchemes = CollectionsKt.listOf(
            new CardBrandDto(
                    "VI",
                    "Visa",
                    CollectionsKt.listOf(
                            new BrandImageDto(
                                    IconDensity.SVG,
                                    false,
                                    "https://static.cdn.example/images/mobile/input-icons/VI.svg"
                            ),
                            new BrandImageDto(
                                    IconDensity.HDPI,
                                    false,
                                    "https://static.cdn.example/images/mobile/input-icons/small/VI-hdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.LDPI,
                                    false,
                                    "https://static.cdn.example/images/mobile/input-icons/small/VI-ldpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.MDPI,
                                    false,
                                    "https://static.cdn.example/images/mobile/input-icons/small/VI-mdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XHDPI,
                                    false,
                                    "https://static.cdn.example/images/mobile/input-icons/small/VI-xhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXHDPI,
                                    false,
                                    "https://static.cdn.example/images/mobile/input-icons/small/VI-xxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXXHDPI,
                                    false,
                                    "https://static.cdn.example/images/mobile/input-icons/small/VI-xxxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.SVG,
                                    true,
                                    "https://static.cdn.example/images/mobile/input-icons/background/VI.svg"
                            ),
                            new BrandImageDto(
                                    IconDensity.HDPI,
                                    true,
                                    "https://static.cdn.example/images/mobile/input-icons/background/small/VI-hdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.LDPI,
                                    true,
                                    "https://static.cdn.example/images/mobile/input-icons/background/small/VI-ldpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.MDPI,
                                    true,
                                    "https://static.cdn.example/images/mobile/input-icons/background/small/VI-mdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XHDPI,
                                    true,
                                    "https://static.cdn.example/images/mobile/input-icons/background/small/VI-xhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXHDPI,
                                    true,
                                    "https://static.cdn.example/images/mobile/input-icons/background/small/VI-xxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXXHDPI,
                                    true,
                                    "https://static.cdn.example/images/mobile/input-icons/background/small/VI-xxxhdpi.png"
                            )
                    ),
                    CollectionsKt.listOf(4),
                    "^(493698)",
                    "standard",
                    CollectionsKt.listOf(4, 8, 12),
                    CollectionsKt.listOf(16),
                    new SecurityCodeRule("Security Code", CollectionsKt.listOf(3))
            ),
            new CardBrandDto(
                    "MS",
                    "Maestro",
                    CollectionsKt.listOf(
                            new BrandImageDto(
                                    IconDensity.SVG,
                                    false,
                                    "https://static.cdn.example/images/mobile/input-icons/MS.svg"
                            ),
                            new BrandImageDto(
                                    IconDensity.HDPI,
                                    false,
                                    "https://static.cdn.example/images/mobile/input-icons/small/MS-hdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.LDPI,
                                    false,
                                    "https://static.cdn.example/images/mobile/input-icons/small/MS-ldpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.MDPI,
                                    false,
                                    "https://static.cdn.example/images/mobile/input-icons/small/MS-mdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XHDPI,
                                    false,
                                    "https://static.cdn.example/images/mobile/input-icons/small/MS-xhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXHDPI,
                                    false,
                                    "https://static.cdn.example/images/mobile/input-icons/small/MS-xxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXXHDPI,
                                    false,
                                    "https://static.cdn.example/images/mobile/input-icons/small/MS-xxxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.SVG,
                                    true,
                                    "https://static.cdn.example/images/mobile/input-icons/background/MS.svg"
                            ),
                            new BrandImageDto(
                                    IconDensity.HDPI,
                                    true,
                                    "https://static.cdn.example/images/mobile/input-icons/background/small/MS-hdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.LDPI,
                                    true,
                                    "https://static.cdn.example/images/mobile/input-icons/background/small/MS-ldpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.MDPI,
                                    true,
                                    "https://static.cdn.example/images/mobile/input-icons/background/small/MS-mdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XHDPI,
                                    true,
                                    "https://static.cdn.example/images/mobile/input-icons/background/small/MS-xhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXHDPI,
                                    true,
                                    "https://static.cdn.example/images/mobile/input-icons/background/small/MS-xxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXXHDPI,
                                    true,
                                    "https://static.cdn.example/images/mobile/input-icons/background/small/MS-xxxhdpi.png"
                            )
                    ),
                    CollectionsKt.listOf(
                            493698,
                            new IntRange(500000, 506698),
                            new IntRange(506779, 508999),
                            new IntRange(56, 59),
                            63,
                            67,
                            6
                    ),
                    "^(507808|507803|507810)",
                    "standard",
                    CollectionsKt.listOf(4, 8, 12),
                    CollectionsKt.listOf(16),
                    new SecurityCodeRule("Security Code", CollectionsKt.listOf(3))
            ),
            new CardBrandDto(
                    "ME",
                    "Meeza",
                    CollectionsKt.listOf(
                            new BrandImageDto(
                                    IconDensity.SVG,
                                    false,
                                    "https://static.cdn.example/images/mobile/input-icons/ME.svg"
                            ),
                            new BrandImageDto(
                                    IconDensity.HDPI,
                                    false,
                                    "https://static.cdn.example/images/mobile/input-icons/small/ME-hdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.LDPI,
                                    false,
                                    "https://static.cdn.example/images/mobile/input-icons/small/ME-ldpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.MDPI,
                                    false,
                                    "https://static.cdn.example/images/mobile/input-icons/small/ME-mdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XHDPI,
                                    false,
                                    "https://static.cdn.example/images/mobile/input-icons/small/ME-xhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXHDPI,
                                    false,
                                    "https://static.cdn.example/images/mobile/input-icons/small/ME-xxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXXHDPI,
                                    false,
                                    "https://static.cdn.example/images/mobile/input-icons/small/ME-xxxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.SVG,
                                    true,
                                    "https://static.cdn.example/images/mobile/input-icons/background/ME.svg"
                            ),
                            new BrandImageDto(
                                    IconDensity.HDPI,
                                    true,
                                    "https://static.cdn.example/images/mobile/input-icons/background/small/ME-hdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.LDPI,
                                    true,
                                    "https://static.cdn.example/images/mobile/input-icons/background/small/ME-ldpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.MDPI,
                                    true,
                                    "https://static.cdn.example/images/mobile/input-icons/background/small/ME-mdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XHDPI,
                                    true,
                                    "https://static.cdn.example/images/mobile/input-icons/background/small/ME-xhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXHDPI,
                                    true,
                                    "https://static.cdn.example/images/mobile/input-icons/background/small/ME-xxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXXHDPI,
                                    true,
                                    "https://static.cdn.example/images/mobile/input-icons/background/small/ME-xxxhdpi.png"
                            )
                    ),
                    CollectionsKt.listOf(507808, 507803, 507810),
                    null,
                    "standard",
                    CollectionsKt.listOf(4, 8, 12),
                    CollectionsKt.listOf(16),
                    new SecurityCodeRule("Security Code", CollectionsKt.listOf(3))
            ),
            new CardBrandDto(
                    "MC",
                    "Mastercard",
                    CollectionsKt.listOf(
                            new BrandImageDto(
                                    IconDensity.SVG,
                                    false,
                                    "https://static.cdn.example/images/mobile/input-icons/MC.svg"
                            ),
                            new BrandImageDto(
                                    IconDensity.HDPI,
                                    false,
                                    "https://static.cdn.example/images/mobile/input-icons/small/MC-hdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.LDPI,
                                    false,
                                    "https://static.cdn.example/images/mobile/input-icons/small/MC-ldpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.MDPI,
                                    false,
                                    "https://static.cdn.example/images/mobile/input-icons/small/MC-mdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XHDPI,
                                    false,
                                    "https://static.cdn.example/images/mobile/input-icons/small/MC-xhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXHDPI,
                                    false,
                                    "https://static.cdn.example/images/mobile/input-icons/small/MC-xxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXXHDPI,
                                    false,
                                    "https://static.cdn.example/images/mobile/input-icons/small/MC-xxxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.SVG,
                                    true,
                                    "https://static.cdn.example/images/mobile/input-icons/background/MC.svg"
                            ),
                            new BrandImageDto(
                                    IconDensity.HDPI,
                                    true,
                                    "https://static.cdn.example/images/mobile/input-icons/background/small/MC-hdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.LDPI,
                                    true,
                                    "https://static.cdn.example/images/mobile/input-icons/background/small/MC-ldpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.MDPI,
                                    true,
                                    "https://static.cdn.example/images/mobile/input-icons/background/small/MC-mdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XHDPI,
                                    true,
                                    "https://static.cdn.example/images/mobile/input-icons/background/small/MC-xhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXHDPI,
                                    true,
                                    "https://static.cdn.example/images/mobile/input-icons/background/small/MC-xxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXXHDPI,
                                    true,
                                    "https://static.cdn.example/images/mobile/input-icons/background/small/MC-xxxhdpi.png"
                            )
                    ),
                    CollectionsKt.listOf(
                            new IntRange(51, 55),
                            new IntRange(2221, 2229),
                            new IntRange(223, 229),
                            new IntRange(23, 26),
                            new IntRange(270, 271),
                            2720
                    ),
                    "^(507808|507803|507810)",
                    "standard",
                    CollectionsKt.listOf(4, 8, 12),
                    CollectionsKt.listOf(16),
                    new SecurityCodeRule("Security Code", CollectionsKt.listOf(3))
            )
    );
}
