/*
 * A fixed table of seven card brands is built once when the class loads, using Kotlin's listOf.
 * The entries, in order, are VI, MC, AE, MG, PR, CM and DC. Each entry has the same shape: a
 * two-letter code and a display name, then fourteen images, then integer prefixes, an optional
 * regex string, the value "standard", gap positions, allowed lengths and a security code rule. The
 * fourteen images are seven densities, each given once with the flag false (small paths) and once
 * with true (background paths). Only VI has a regex; every other entry passes null there.
 */
package com.sydalia.direct.internal;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Abstract with no constructor or methods, so it cannot be instantiated itself and its only member
 * is the static list. The gap and length values give these groupings: 4, 8, 12 with length 16
 * gives 4-4-4-4, which VI, MC, MG, PR and CM use. Gaps 4, 10 with length 15 give 4-6-5 (AE), and
 * with length 14 give 4-6-4 (DC). Every rule is labelled "Security Code"; only AE allows 3 or 4
 * digits, the rest allow 3. The four six-digit values in the VI regex also appear in the CM prefix
 * list, and the VI prefix 4 covers them too, so such numbers fit both entries.
 */
public abstract class CardSchemes {

    // Built-in card brands: icons, number prefixes, digit group gaps, lengths and security code rule.
    public static final List<CardBrandDto> cardSchemes = CollectionsKt.listOf(
            new CardBrandDto(
                    "VI",
                    "Visa",
                    CollectionsKt.listOf(
                            new BrandImageDto(
                                    IconDensity.SVG,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/VI.svg"),
                            new BrandImageDto(
                                    IconDensity.HDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/VI-hdpi.png"),
                            new BrandImageDto(
                                    IconDensity.LDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/VI-ldpi.png"),
                            new BrandImageDto(
                                    IconDensity.MDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/VI-mdpi.png"),
                            new BrandImageDto(
                                    IconDensity.XHDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/VI-xhdpi.png"),
                            new BrandImageDto(
                                    IconDensity.XXHDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/VI-xxhdpi.png"),
                            new BrandImageDto(
                                    IconDensity.XXXHDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/VI-xxxhdpi.png"),

                            new BrandImageDto(
                                    IconDensity.SVG,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/VI.svg"),
                            new BrandImageDto(
                                    IconDensity.HDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/VI-hdpi.png"),
                            new BrandImageDto(
                                    IconDensity.LDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/VI-ldpi.png"),
                            new BrandImageDto(
                                    IconDensity.MDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/VI-mdpi.png"),
                            new BrandImageDto(
                                    IconDensity.XHDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/VI-xhdpi.png"),
                            new BrandImageDto(
                                    IconDensity.XXHDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/VI-xxhdpi.png"),
                            new BrandImageDto(
                                    IconDensity.XXXHDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/VI-xxxhdpi.png")
                    ),
                    CollectionsKt.listOf(4),
                    "^(465375|445596|460072|499847)",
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
                                    "https://assets.example/images/mobile/input-icons/MC.svg"
                            ),
                            new BrandImageDto(
                                    IconDensity.HDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/MC-hdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.LDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/MC-ldpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.MDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/MC-mdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XHDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/MC-xhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXHDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/MC-xxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXXHDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/MC-xxxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.SVG,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/MC.svg"
                            ),
                            new BrandImageDto(
                                    IconDensity.HDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/MC-hdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.LDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/MC-ldpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.MDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/MC-mdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XHDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/MC-xhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXHDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/MC-xxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXXHDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/MC-xxxhdpi.png"
                            )
                    ),
                    CollectionsKt.listOf(5, 2221, 2222, 2223, 2224, 2225, 2226, 2227, 2228, 2229, 223, 224, 225, 226, 227, 228, 229, 23, 24, 25, 26, 270, 271, 2720),
                    null,
                    "standard",
                    CollectionsKt.listOf(4, 8, 12),
                    CollectionsKt.listOf(16),
                    new SecurityCodeRule("Security Code", CollectionsKt.listOf(3))
            ),
            new CardBrandDto(
                    "AE",
                    "American Express",
                    CollectionsKt.listOf(
                            new BrandImageDto(
                                    IconDensity.SVG,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/AE.svg"
                            ),
                            new BrandImageDto(
                                    IconDensity.HDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/AE-hdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.LDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/AE-ldpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.MDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/AE-mdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XHDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/AE-xhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXHDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/AE-xxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXXHDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/AE-xxxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.SVG,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/AE.svg"
                            ),
                            new BrandImageDto(
                                    IconDensity.HDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/AE-hdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.LDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/AE-ldpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.MDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/AE-mdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XHDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/AE-xhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXHDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/AE-xxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXXHDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/AE-xxxhdpi.png"
                            )
                    ),
                    CollectionsKt.listOf(34, 37),
                    null,
                    "standard",
                    CollectionsKt.listOf(4, 10),
                    CollectionsKt.listOf(15),
                    new SecurityCodeRule("Security Code", CollectionsKt.listOf(3, 4))
            ),
            new CardBrandDto(
                    "MG",
                    "Magna",
                    CollectionsKt.listOf(
                            new BrandImageDto(
                                    IconDensity.SVG,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/MG.svg"
                            ),
                            new BrandImageDto(
                                    IconDensity.HDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/MG-hdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.LDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/MG-ldpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.MDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/MG-mdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XHDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/MG-xhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXHDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/MG-xxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXXHDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/MG-xxxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.SVG,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/MG.svg"
                            ),
                            new BrandImageDto(
                                    IconDensity.HDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/MG-hdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.LDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/MG-ldpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.MDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/MG-mdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XHDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/MG-xhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXHDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/MG-xxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXXHDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/MG-xxxhdpi.png"
                            )
                    ),
                    CollectionsKt.listOf(5680),
                    null,
                    "standard",
                    CollectionsKt.listOf(4, 8, 12),
                    CollectionsKt.listOf(16),
                    new SecurityCodeRule("Security Code", CollectionsKt.listOf(3))
            ),
            new CardBrandDto(
                    "PR",
                    "Presto",
                    CollectionsKt.listOf(
                            new BrandImageDto(
                                    IconDensity.SVG,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/PR.svg"
                            ),
                            new BrandImageDto(
                                    IconDensity.HDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/PR-hdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.LDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/PR-ldpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.MDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/PR-mdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XHDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/PR-xhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXHDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/PR-xxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXXHDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/PR-xxxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.SVG,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/PR.svg"
                            ),
                            new BrandImageDto(
                                    IconDensity.HDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/PR-hdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.LDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/PR-ldpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.MDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/PR-mdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XHDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/PR-xhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXHDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/PR-xxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXXHDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/PR-xxxhdpi.png"
                            )
                    ),
                    CollectionsKt.listOf(9200),
                    null,
                    "standard",
                    CollectionsKt.listOf(4, 8, 12),
                    CollectionsKt.listOf(16),
                    new SecurityCodeRule("Security Code", CollectionsKt.listOf(3))
            ),
            new CardBrandDto(
                    "CM",
                    "CMR",
                    CollectionsKt.listOf(
                            new BrandImageDto(
                                    IconDensity.SVG,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/CM.svg"
                            ),
                            new BrandImageDto(
                                    IconDensity.HDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/CM-hdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.LDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/CM-ldpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.MDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/CM-mdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XHDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/CM-xhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXHDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/CM-xxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXXHDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/CM-xxxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.SVG,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/CM.svg"
                            ),
                            new BrandImageDto(
                                    IconDensity.HDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/CM-hdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.LDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/CM-ldpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.MDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/CM-mdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XHDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/CM-xhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXHDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/CM-xxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXXHDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/CM-xxxhdpi.png"
                            )
                    ),
                    CollectionsKt.listOf(499847, 460072, 445596, 465375, 548740, 548742, 533187, 558984),
                    null,
                    "standard",
                    CollectionsKt.listOf(4, 8, 12),
                    CollectionsKt.listOf(16),
                    new SecurityCodeRule("Security Code", CollectionsKt.listOf(3))
            ),
            new CardBrandDto(
                    "DC",
                    "Diners",
                    CollectionsKt.listOf(
                            new BrandImageDto(
                                    IconDensity.SVG,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/DC.svg"
                            ),
                            new BrandImageDto(
                                    IconDensity.HDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/DC-hdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.LDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/DC-ldpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.MDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/DC-mdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XHDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/DC-xhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXHDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/DC-xxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXXHDPI,
                                    false,
                                    "https://assets.example/images/mobile/input-icons/small/DC-xxxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.SVG,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/DC.svg"
                            ),
                            new BrandImageDto(
                                    IconDensity.HDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/DC-hdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.LDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/DC-ldpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.MDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/DC-mdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XHDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/DC-xhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXHDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/DC-xxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXXHDPI,
                                    true,
                                    "https://assets.example/images/mobile/input-icons/background/small/DC-xxxhdpi.png"
                            )
                    ),
                    CollectionsKt.listOf(30, 36, 38, 39),
                    null,
                    "standard",
                    CollectionsKt.listOf(4, 10),
                    CollectionsKt.listOf(14),
                    new SecurityCodeRule("Security Code", CollectionsKt.listOf(3))
            )
    );

}
