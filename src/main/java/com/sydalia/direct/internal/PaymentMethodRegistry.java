package com.sydalia.direct.internal;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;

/**
 * Card brands accepted in Nigeria.
 */
public abstract class PaymentMethodRegistry {

    /**
     * Built once when the class loads and shared by every reader; CountryRegistry hands this same
     * list to the "NG" entry.
     */
    public static final List<CardBrandDto> paymentMethods = CollectionsKt.listOf(
            new CardBrandDto(
                    "MS",
                    "Maestro",
                    CollectionsKt.listOf(
                            new BrandImageDto(
                                    IconDensity.SVG,
                                    false,
                                    "https://static.sydalia.com/images/mobile/input-icons/MS.svg"
                            ),
                            new BrandImageDto(
                                    IconDensity.HDPI,
                                    false,
                                    "https://static.sydalia.com/images/mobile/input-icons/small/MS-hdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.LDPI,
                                    false,
                                    "https://static.sydalia.com/images/mobile/input-icons/small/MS-ldpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.MDPI,
                                    false,
                                    "https://static.sydalia.com/images/mobile/input-icons/small/MS-mdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XHDPI,
                                    false,
                                    "https://static.sydalia.com/images/mobile/input-icons/small/MS-xhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXHDPI,
                                    false,
                                    "https://static.sydalia.com/images/mobile/input-icons/small/MS-xxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXXHDPI,
                                    false,
                                    "https://static.sydalia.com/images/mobile/input-icons/small/MS-xxxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.SVG,
                                    true,
                                    "https://static.sydalia.com/images/mobile/input-icons/background/MS.svg"
                            ),
                            new BrandImageDto(
                                    IconDensity.HDPI,
                                    true,
                                    "https://static.sydalia.com/images/mobile/input-icons/background/small/MS-hdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.LDPI,
                                    true,
                                    "https://static.sydalia.com/images/mobile/input-icons/background/small/MS-ldpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.MDPI,
                                    true,
                                    "https://static.sydalia.com/images/mobile/input-icons/background/small/MS-mdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XHDPI,
                                    true,
                                    "https://static.sydalia.com/images/mobile/input-icons/background/small/MS-xhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXHDPI,
                                    true,
                                    "https://static.sydalia.com/images/mobile/input-icons/background/small/MS-xxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXXHDPI,
                                    true,
                                    "https://static.sydalia.com/images/mobile/input-icons/background/small/MS-xxxhdpi.png"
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
                    "^(506099|506100|506101|506102|506103|506104|506105|506106|506107|506108|506109|506110|506111|506112|506113|506114|506115|506116|506117|506118|506119|506120|506121|506122|506123|506124|506125|506126|506127|506128|506129|506130|506131|506132|506133|506134|506135|506136|506137|506138|506139|506140|506141|506142|506143|506144|506145|506146|506147|506148|506149|506150|506151|506152|506153|506154|506155|506156|506157|506158|506159|506160|506161|506162|506163|506164|506165|506166|506167|506168|506169|506170|506171|506172|506173|506174|506175|506176|506177|506178|506179|506180|506181|506182|506183|506184|506185|506186|506187|506188|506189|506190|506191|506192|506193|506194|506195|506196|506197|506198|650002|650003|650004|650005|650006|650007)",
                    "standard",
                    CollectionsKt.listOf(
                            4,
                            8,
                            12
                    ),
                    CollectionsKt.listOf(
                            12,
                            13,
                            14,
                            15,
                            16,
                            17,
                            18,
                            19
                    ),
                    new SecurityCodeRule(
                            "Security Code",
                            CollectionsKt.listOf(3)
                    )
            ),
            new CardBrandDto(
                    "VE",
                    "Verve",
                    CollectionsKt.listOf(
                            new BrandImageDto(
                                    IconDensity.SVG,
                                    false,
                                    "https://static.sydalia.com/images/mobile/input-icons/VE.svg"
                            ),
                            new BrandImageDto(
                                    IconDensity.HDPI,
                                    false,
                                    "https://static.sydalia.com/images/mobile/input-icons/small/VE-hdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.LDPI,
                                    false,
                                    "https://static.sydalia.com/images/mobile/input-icons/small/VE-ldpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.MDPI,
                                    false,
                                    "https://static.sydalia.com/images/mobile/input-icons/small/VE-mdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XHDPI,
                                    false,
                                    "https://static.sydalia.com/images/mobile/input-icons/small/VE-xhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXHDPI,
                                    false,
                                    "https://static.sydalia.com/images/mobile/input-icons/small/VE-xxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXXHDPI,
                                    false,
                                    "https://static.sydalia.com/images/mobile/input-icons/small/VE-xxxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.SVG,
                                    true,
                                    "https://static.sydalia.com/images/mobile/input-icons/background/VE.svg"
                            ),
                            new BrandImageDto(
                                    IconDensity.HDPI,
                                    true,
                                    "https://static.sydalia.com/images/mobile/input-icons/background/small/VE-hdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.LDPI,
                                    true,
                                    "https://static.sydalia.com/images/mobile/input-icons/background/small/VE-ldpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.MDPI,
                                    true,
                                    "https://static.sydalia.com/images/mobile/input-icons/background/small/VE-mdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XHDPI,
                                    true,
                                    "https://static.sydalia.com/images/mobile/input-icons/background/small/VE-xhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXHDPI,
                                    true,
                                    "https://static.sydalia.com/images/mobile/input-icons/background/small/VE-xxhdpi.png"
                            ),
                            new BrandImageDto(
                                    IconDensity.XXXHDPI,
                                    true,
                                    "https://static.sydalia.com/images/mobile/input-icons/background/small/VE-xxxhdpi.png"
                            )
                    ),
                    CollectionsKt.listOf(
                            506099,
                            506100,
                            506101,
                            506102,
                            506103,
                            506104,
                            506105,
                            506106,
                            506107,
                            506108,
                            506109,
                            506110,
                            506111,
                            506112,
                            506113,
                            506114,
                            506115,
                            506116,
                            506117,
                            506118,
                            506119,
                            506120,
                            506121,
                            506122,
                            506123,
                            506124,
                            506125,
                            506126,
                            506127,
                            506128,
                            506129,
                            506130,
                            506131,
                            506132,
                            506133,
                            506134,
                            506135,
                            506136,
                            506137,
                            506138,
                            506139,
                            506140,
                            506141,
                            506142,
                            506143,
                            506144,
                            506145,
                            506146,
                            506147,
                            506148,
                            506149,
                            506150,
                            506151,
                            506152,
                            506153,
                            506154,
                            506155,
                            506156,
                            506157,
                            506158,
                            506159,
                            506160,
                            506161,
                            506162,
                            506163,
                            506164,
                            506165,
                            506166,
                            506167,
                            506168,
                            506169,
                            506170,
                            506171,
                            506172,
                            506173,
                            506174,
                            506175,
                            506176,
                            506177,
                            506178,
                            506179,
                            506180,
                            506181,
                            506182,
                            506183,
                            506184,
                            506185,
                            506186,
                            506187,
                            506188,
                            506189,
                            506190,
                            506191,
                            506192,
                            506193,
                            506194,
                            506195,
                            506196,
                            506197,
                            506198,
                            650002,
                            650003,
                            650004,
                            650005,
                            650006,
                            650007
                    ),
                    null,
                    "standard",
                    CollectionsKt.listOf(
                            4,
                            8,
                            12,
                            16
                    ),
                    CollectionsKt.listOf(19),
                    new SecurityCodeRule(
                            "Security Code",
                            CollectionsKt.listOf(
                                    3,
                                    4
                            )
                    )
            )
    );
}
