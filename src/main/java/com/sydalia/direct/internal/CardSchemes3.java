/*
 * Builds a fixed catalogue of eight card brands as one static list, in this order: Visa, Oca,
 * Mastercard, Diners, Líder, Visa Débito, Mastercard Débito and Maestro. Each CardBrandDto bundles
 * a short code, a display name, icon URLs, the number prefixes that identify it, an optional
 * regular expression of six-digit prefixes, a type, digit grouping positions, allowed number
 * lengths and a security code rule. The list is built once when the class is initialised and holds
 * no other state. Every entry carries type "standard", groups [4, 8, 12], length [16] and a
 * three-digit "Security Code" rule, so entries differ only in code, name, icons, prefixes and
 * expression.
 */
package com.sydalia.direct.internal;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;

/**
 * The class is abstract and has no constructors, methods or instance fields, so it is only read
 * through its static schemes field. listOf keeps argument order, so a caller that walks schemes
 * sees Visa first and Maestro last. Each brand has fourteen icons: seven densities (SVG, then
 * HDPI, LDPI, MDPI, XHDPI, XXHDPI and XXXHDPI), once with background false and again with
 * background true. Prefixes run from one digit (Visa's 4) to six digits (Oca's 542991). Maestro's
 * prefixes are given as an Object array that mixes plain Integers with IntRange values, such as
 * 500000 to 506698. Oca, Diners, Líder, Visa Débito and Mastercard Débito pass null for the
 * expression.
 */
public abstract class CardSchemes3 {
    /** Built-in card brands with their icons, BIN prefixes, number format and security code rule. */
    public static final List<CardBrandDto> schemes = CollectionsKt.listOf(
            new CardBrandDto(
                /* brandCode = */ "VI",
                /* brand = */ "Visa",
                /* brandImages = */ CollectionsKt.listOf(
                    new BrandImageDto(
                        /* dpi = */ IconDensity.SVG,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/VI.svg"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.HDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/VI-hdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.LDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/VI-ldpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.MDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/VI-mdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XHDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/VI-xhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXHDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/VI-xxhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXXHDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/VI-xxxhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.SVG,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/VI.svg"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.HDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/VI-hdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.LDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/VI-ldpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.MDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/VI-mdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XHDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/VI-xhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXHDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/VI-xxhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXXHDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/VI-xxxhdpi.png"
                    )
                ),
                /* bins = */ CollectionsKt.listOf(
                    4
                ),
                /* vpasBins = */ "^(498535|498525|469703|466240|463308|430308|425677|421301|414284|400773|414284|418989|421827|426511|460067|466241|483114|498524|493526)",
                /* type = */ "standard",
                /* cardFormats = */ CollectionsKt.listOf(
                    new Integer[] {
                        4,
                        8,
                        12
                    }
                ),
                /* cardNumberLengths = */ CollectionsKt.listOf(
                    16
                ),
                /* securityCodeRule = */ new SecurityCodeRule(
                    "Security Code",
                    CollectionsKt.listOf(
                        3
                    )
                )
            ),
            new CardBrandDto(
                /* brandCode = */ "OA",
                /* brand = */ "Oca",
                /* brandImages = */ CollectionsKt.listOf(
                    new BrandImageDto(
                        /* dpi = */ IconDensity.SVG,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/OA.svg"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.HDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/OA-hdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.LDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/OA-ldpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.MDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/OA-mdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XHDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/OA-xhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXHDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/OA-xxhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXXHDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/OA-xxxhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.SVG,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/OA.svg"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.HDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/OA-hdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.LDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/OA-ldpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.MDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/OA-mdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XHDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/OA-xhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXHDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/OA-xxhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXXHDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/OA-xxxhdpi.png"
                    )
                ),
                /* bins = */ CollectionsKt.listOf(
                    new Integer[] {
                        542991,
                        549530,
                        549564,
                        549571,
                        549576,
                        589892
                    }
                ),
                /* vpasBins = */ null,
                /* type = */ "standard",
                /* cardFormats = */ CollectionsKt.listOf(
                    new Integer[] {
                        4,
                        8,
                        12
                    }
                ),
                /* cardNumberLengths = */ CollectionsKt.listOf(
                    16
                ),
                /* securityCodeRule = */ new SecurityCodeRule(
                    "Security Code",
                    CollectionsKt.listOf(
                        3
                    )
                )
            ),
            new CardBrandDto(
                /* brandCode = */ "MC",
                /* brand = */ "Mastercard",
                /* brandImages = */ CollectionsKt.listOf(
                    new BrandImageDto(
                        /* dpi = */ IconDensity.SVG,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/MC.svg"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.HDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/MC-hdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.LDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/MC-ldpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.MDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/MC-mdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XHDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/MC-xhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXHDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/MC-xxhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXXHDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/MC-xxxhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.SVG,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/MC.svg"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.HDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/MC-hdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.LDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/MC-ldpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.MDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/MC-mdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XHDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/MC-xhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXHDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/MC-xxhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXXHDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/MC-xxxhdpi.png"
                    )
                ),
                /* bins = */ CollectionsKt.listOf(
                    new Integer[] {
                        5,
                        2221,
                        2222,
                        2223,
                        2224,
                        2225,
                        2226,
                        2227,
                        2228,
                        2229,
                        223,
                        224,
                        225,
                        226,
                        227,
                        228,
                        229,
                        23,
                        24,
                        25,
                        26,
                        270,
                        271,
                        2720
                    }
                ),
                /* vpasBins = */ "^(522128|551200|520943|589892|542991|549530|549564|549571|549576|501088|501109|505863|505866|505867|505868|505869|505870|505871|505872|501070|501071|501072|501073|501074)",
                /* type = */ "standard",
                /* cardFormats = */ CollectionsKt.listOf(
                    new Integer[] {
                        4,
                        8,
                        12
                    }
                ),
                /* cardNumberLengths = */ CollectionsKt.listOf(
                    16
                ),
                /* securityCodeRule = */ new SecurityCodeRule(
                    "Security Code",
                    CollectionsKt.listOf(
                        3
                    )
                )
            ),
            new CardBrandDto(
                /* brandCode = */ "DC",
                /* brand = */ "Diners",
                /* brandImages = */ CollectionsKt.listOf(
                    new BrandImageDto(
                        /* dpi = */ IconDensity.SVG,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/DC.svg"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.HDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/DC-hdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.LDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/DC-ldpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.MDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/DC-mdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XHDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/DC-xhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXHDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/DC-xxhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXXHDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/DC-xxxhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.SVG,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/DC.svg"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.HDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/DC-hdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.LDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/DC-ldpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.MDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/DC-mdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XHDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/DC-xhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXHDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/DC-xxhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXXHDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/DC-xxxhdpi.png"
                    )
                ),
                /* bins = */ CollectionsKt.listOf(
                    new Integer[] {
                        30,
                        36,
                        38
                    }
                ),
                /* vpasBins = */ null,
                /* type = */ "standard",
                /* cardFormats = */ CollectionsKt.listOf(
                    new Integer[] {
                        4,
                        8,
                        12
                    }
                ),
                /* cardNumberLengths = */ CollectionsKt.listOf(
                    16
                ),
                /* securityCodeRule = */ new SecurityCodeRule(
                    "Security Code",
                    CollectionsKt.listOf(
                        3
                    )
                )
            ),
            new CardBrandDto(
                /* brandCode = */ "LI",
                /* brand = */ "Líder",
                /* brandImages = */ CollectionsKt.listOf(
                    new BrandImageDto(
                        /* dpi = */ IconDensity.SVG,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/LI.svg"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.HDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/LI-hdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.LDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/LI-ldpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.MDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/LI-mdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XHDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/LI-xhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXHDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/LI-xxhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXXHDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/LI-xxxhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.SVG,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/LI.svg"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.HDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/LI-hdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.LDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/LI-ldpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.MDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/LI-mdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XHDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/LI-xhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXHDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/LI-xxhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXXHDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/LI-xxxhdpi.png"
                    )
                ),
                /* bins = */ CollectionsKt.listOf(
                    new Integer[] {
                        501088,
                        501109,
                        505863,
                        505866,
                        505867,
                        505868,
                        505869,
                        505870,
                        505871,
                        505872
                    }
                ),
                /* vpasBins = */ null,
                /* type = */ "standard",
                /* cardFormats = */ CollectionsKt.listOf(
                    new Integer[] {
                        4,
                        8,
                        12
                    }
                ),
                /* cardNumberLengths = */ CollectionsKt.listOf(
                    16
                ),
                /* securityCodeRule = */ new SecurityCodeRule(
                    "Security Code",
                    CollectionsKt.listOf(
                        3
                    )
                )
            ),
            new CardBrandDto(
                /* brandCode = */ "VD",
                /* brand = */ "Visa Débito",
                /* brandImages = */ CollectionsKt.listOf(
                    new BrandImageDto(
                        /* dpi = */ IconDensity.SVG,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/VD.svg"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.HDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/VD-hdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.LDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/VD-ldpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.MDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/VD-mdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XHDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/VD-xhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXHDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/VD-xxhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXXHDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/VD-xxxhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.SVG,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/VD.svg"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.HDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/VD-hdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.LDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/VD-ldpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.MDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/VD-mdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XHDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/VD-xhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXHDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/VD-xxhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXXHDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/VD-xxxhdpi.png"
                    )
                ),
                /* bins = */ CollectionsKt.listOf(
                    new Integer[] {
                        498535,
                        498525,
                        469703,
                        466240,
                        463308,
                        430308,
                        425677,
                        421301,
                        414284,
                        400773,
                        414284,
                        418989,
                        421827,
                        426511,
                        460067,
                        466241,
                        483114,
                        498524,
                        493526
                    }
                ),
                /* vpasBins = */ null,
                /* type = */ "standard",
                /* cardFormats = */ CollectionsKt.listOf(
                    new Integer[] {
                        4,
                        8,
                        12
                    }
                ),
                /* cardNumberLengths = */ CollectionsKt.listOf(
                    16
                ),
                /* securityCodeRule = */ new SecurityCodeRule(
                    "Security Code",
                    CollectionsKt.listOf(
                        3
                    )
                )
            ),
            new CardBrandDto(
                /* brandCode = */ "MD",
                /* brand = */ "Mastercard Débito",
                /* brandImages = */ CollectionsKt.listOf(
                    new BrandImageDto(
                        /* dpi = */ IconDensity.SVG,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/MD.svg"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.HDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/MD-hdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.LDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/MD-ldpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.MDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/MD-mdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XHDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/MD-xhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXHDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/MD-xxhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXXHDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/MD-xxxhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.SVG,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/MD.svg"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.HDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/MD-hdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.LDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/MD-ldpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.MDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/MD-mdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XHDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/MD-xhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXHDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/MD-xxhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXXHDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/MD-xxxhdpi.png"
                    )
                ),
                /* bins = */ CollectionsKt.listOf(
                    new Integer[] {
                        522128,
                        551200,
                        520943,
                        515845,
                        501070,
                        501071,
                        501072,
                        501073,
                        501074
                    }
                ),
                /* vpasBins = */ null,
                /* type = */ "standard",
                /* cardFormats = */ CollectionsKt.listOf(
                    new Integer[] {
                        4,
                        8,
                        12
                    }
                ),
                /* cardNumberLengths = */ CollectionsKt.listOf(
                    16
                ),
                /* securityCodeRule = */ new SecurityCodeRule(
                    "Security Code",
                    CollectionsKt.listOf(
                        3
                    )
                )
            ),
            new CardBrandDto(
                /* brandCode = */ "MS",
                /* brand = */ "Maestro",
                /* brandImages = */ CollectionsKt.listOf(
                    new BrandImageDto(
                        /* dpi = */ IconDensity.SVG,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/MS.svg"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.HDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/MS-hdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.LDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/MS-ldpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.MDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/MS-mdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XHDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/MS-xhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXHDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/MS-xxhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXXHDPI,
                        /* background = */ false,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/small/MS-xxxhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.SVG,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/MS.svg"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.HDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/MS-hdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.LDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/MS-ldpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.MDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/MS-mdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XHDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/MS-xhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXHDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/MS-xxhdpi.png"
                    ),
                    new BrandImageDto(
                        /* dpi = */ IconDensity.XXXHDPI,
                        /* background = */ true,
                        /* image = */ "https://static.payments.example/images/mobile/input-icons/background/small/MS-xxxhdpi.png"
                    )
                ),
                /* bins = */ CollectionsKt.listOf(
                    new Object[] {
                        493698,
                        new IntRange(
                            500000,
                            506698
                        ),
                        new IntRange(
                            506779,
                            508999
                        ),
                        new IntRange(
                            56,
                            59
                        ),
                        63,
                        67,
                        6
                    }
                ),
                /* vpasBins = */ "^(522128|551200|520943|589892|542991|549530|549564|549571|549576|501088|501109|505863|505866|505867|505868|505869|505870|505871|505872|501070|501071|501072|501073|501074|501088|501109|505863|505866|505867|505868|505869|505870|505871|505872)",
                /* type = */ "standard",
                /* cardFormats = */ CollectionsKt.listOf(
                    new Integer[] {
                        4,
                        8,
                        12
                    }
                ),
                /* cardNumberLengths = */ CollectionsKt.listOf(
                    16
                ),
                /* securityCodeRule = */ new SecurityCodeRule(
                    "Security Code",
                    CollectionsKt.listOf(
                        3
                    )
                )
            )
    );
}
