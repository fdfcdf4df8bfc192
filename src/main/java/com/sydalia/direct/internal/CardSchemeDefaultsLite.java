/*
 * Holds a one-entry version of the default brand list, built once at class load. The single entry
 * is the "VI" brand with the same fourteen icons, the same "standard" string, the lists 4, 8, 12
 * and 16, and the same security code rule as in CardSchemeDefaults. It differs from that entry in
 * two places. Its pattern slot is null where the full list has "^(493698)". Its prefix list is
 * just 4, which matches the full entry's prefix list.
 */
package com.sydalia.direct.internal;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Declared abstract with only a static field, so callers read cardSchemes through the class and
 * never create an instance.
 */
public abstract class CardSchemeDefaultsLite {
    /**
     * The icon list keeps the same fourteen-item order as the full defaults. The seven densities
     * SVG, HDPI, LDPI, MDPI, XHDPI, XXHDPI and XXXHDPI come first with the flag false, using the
     * top icon folder for the SVG and the small subfolder for the PNGs. The same seven densities
     * then follow with the flag true, under the background folder. The prefix list holds a single
     * Integer 4 and no IntRange, so any number starting with the digit 4 falls under it. The null
     * fifth argument leaves this entry without a pattern string.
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
                    null,
                    "standard",
                    CollectionsKt.listOf(4, 8, 12),
                    CollectionsKt.listOf(16),
                    new SecurityCodeRule("Security Code", CollectionsKt.listOf(3))
            )
    );
}
