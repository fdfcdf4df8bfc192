/*
 * Holds a fixed, in-memory catalogue of card brands and the rules for each one. Each entry gives a
 * brand code and display name, fourteen icon references, number prefixes, allowed total lengths,
 * grouping offsets and a security-code rule. The catalogue is held in one read-only list inside a
 * singleton object, so every caller reads the same entries. Nothing here computes or changes
 * state. Any matching of a card number against these prefixes, or any choice between entries, is
 * done by whatever code reads the list.
 */
package com.sydalia.direct.internal

/**
 * Kotlin initialises an object the first time it is accessed, and the JVM's class initialisation
 * makes this happen once even with several threads. The `schemes` list is therefore built a single
 * time and shared by every reader. Adding or changing a brand means editing this literal. There is
 * no loading, merging or refresh step. `internal` limits access to this module.
 */
internal object CardSchemeRegistry {

    /**
     * Entries follow one pattern. `brandImages` holds seven densities, listed SVG, HDPI, LDPI,
     * MDPI, XHDPI, XXHDPI, XXXHDPI, first with the boolean false and then with true; the true URLs
     * add a background path segment. `bins` mixes single prefixes with inclusive IntRanges, and
     * these have different digit counts, from 1 up to 6 digits. Prefixes of different entries
     * overlap: Maestro's 6 covers every number starting with 6, including Discover's 6011 and
     * Elo's 650031. `binsToExclude` and `lengthBinsToExclude` are always null. `grouping` holds
     * rising offsets such as 4, 8, 12 or 4, 10. The two "HI" entries share a code and icons but
     * differ in description and prefixes. Anything keyed on the code alone sees both.
     */
    @JvmField
    val schemes: List<CardBrandDto> = listOf(

        // VI — Visa
        CardBrandDto(
            type = "VI",
            niceType = "Visa",
            images = listOf(
                BrandImageDto(IconDensity.SVG, false,  "https://static.cardbrands.example/images/mobile/input-icons/VI.svg"),
                BrandImageDto(IconDensity.HDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/VI-hdpi.png"),
                BrandImageDto(IconDensity.LDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/VI-ldpi.png"),
                BrandImageDto(IconDensity.MDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/VI-mdpi.png"),
                BrandImageDto(IconDensity.XHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/VI-xhdpi.png"),
                BrandImageDto(IconDensity.XXHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/VI-xxhdpi.png"),
                BrandImageDto(IconDensity.XXXHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/VI-xxxhdpi.png"),
                BrandImageDto(IconDensity.SVG, true,   "https://static.cardbrands.example/images/mobile/input-icons/background/VI.svg"),
                BrandImageDto(IconDensity.HDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/VI-hdpi.png"),
                BrandImageDto(IconDensity.LDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/VI-ldpi.png"),
                BrandImageDto(IconDensity.MDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/VI-mdpi.png"),
                BrandImageDto(IconDensity.XHDPI, true, "https://static.cardbrands.example/images/mobile/input-icons/background/small/VI-xhdpi.png"),
                BrandImageDto(IconDensity.XXHDPI, true,"https://static.cardbrands.example/images/mobile/input-icons/background/small/VI-xxhdpi.png"),
                BrandImageDto(IconDensity.XXXHDPI, true,"https://static.cardbrands.example/images/mobile/input-icons/background/small/VI-xxxhdpi.png"),
            ),
            patterns = listOf(4),
            excludePattern = null,
            validation = null,
            gaps = listOf(4, 8, 12),
            length = listOf(16, 18, 19),
            code = SecurityCodeRule("CVV", listOf(3)),
        ),

        // MC — Mastercard
        CardBrandDto(
            type = "MC",
            niceType = "Mastercard",
            images = listOf(
                BrandImageDto(IconDensity.SVG, false,  "https://static.cardbrands.example/images/mobile/input-icons/MC.svg"),
                BrandImageDto(IconDensity.HDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/MC-hdpi.png"),
                BrandImageDto(IconDensity.LDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/MC-ldpi.png"),
                BrandImageDto(IconDensity.MDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/MC-mdpi.png"),
                BrandImageDto(IconDensity.XHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/MC-xhdpi.png"),
                BrandImageDto(IconDensity.XXHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/MC-xxhdpi.png"),
                BrandImageDto(IconDensity.XXXHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/MC-xxxhdpi.png"),
                BrandImageDto(IconDensity.SVG, true,   "https://static.cardbrands.example/images/mobile/input-icons/background/MC.svg"),
                BrandImageDto(IconDensity.HDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/MC-hdpi.png"),
                BrandImageDto(IconDensity.LDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/MC-ldpi.png"),
                BrandImageDto(IconDensity.MDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/MC-mdpi.png"),
                BrandImageDto(IconDensity.XHDPI, true, "https://static.cardbrands.example/images/mobile/input-icons/background/small/MC-xhdpi.png"),
                BrandImageDto(IconDensity.XXHDPI, true,"https://static.cardbrands.example/images/mobile/input-icons/background/small/MC-xxhdpi.png"),
                BrandImageDto(IconDensity.XXXHDPI, true,"https://static.cardbrands.example/images/mobile/input-icons/background/small/MC-xxxhdpi.png"),
            ),
            patterns = listOf(51..55, 2221..2229, 223..229, 23..26, 270..271, 2720),
            excludePattern = null,
            validation = null,
            gaps = listOf(4, 8, 12),
            length = listOf(16),
            code = SecurityCodeRule("CVC", listOf(3)),
        ),

        // AE — American Express
        CardBrandDto(
            type = "AE",
            niceType = "American Express",
            images = listOf(
                BrandImageDto(IconDensity.SVG, false,  "https://static.cardbrands.example/images/mobile/input-icons/AE.svg"),
                BrandImageDto(IconDensity.HDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/AE-hdpi.png"),
                BrandImageDto(IconDensity.LDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/AE-ldpi.png"),
                BrandImageDto(IconDensity.MDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/AE-mdpi.png"),
                BrandImageDto(IconDensity.XHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/AE-xhdpi.png"),
                BrandImageDto(IconDensity.XXHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/AE-xxhdpi.png"),
                BrandImageDto(IconDensity.XXXHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/AE-xxxhdpi.png"),
                BrandImageDto(IconDensity.SVG, true,   "https://static.cardbrands.example/images/mobile/input-icons/background/AE.svg"),
                BrandImageDto(IconDensity.HDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/AE-hdpi.png"),
                BrandImageDto(IconDensity.LDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/AE-ldpi.png"),
                BrandImageDto(IconDensity.MDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/AE-mdpi.png"),
                BrandImageDto(IconDensity.XHDPI, true, "https://static.cardbrands.example/images/mobile/input-icons/background/small/AE-xhdpi.png"),
                BrandImageDto(IconDensity.XXHDPI, true,"https://static.cardbrands.example/images/mobile/input-icons/background/small/AE-xxhdpi.png"),
                BrandImageDto(IconDensity.XXXHDPI, true,"https://static.cardbrands.example/images/mobile/input-icons/background/small/AE-xxxhdpi.png"),
            ),
            patterns = listOf(34, 37),
            excludePattern = null,
            validation = null,
            gaps = listOf(4, 10),
            length = listOf(15),
            code = SecurityCodeRule("CID", listOf(3, 4)),
        ),

        // DC — Diners Club
        CardBrandDto(
            type = "DC",
            niceType = "Diners Club",
            images = listOf(
                BrandImageDto(IconDensity.SVG, false,  "https://static.cardbrands.example/images/mobile/input-icons/DC.svg"),
                BrandImageDto(IconDensity.HDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/DC-hdpi.png"),
                BrandImageDto(IconDensity.LDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/DC-ldpi.png"),
                BrandImageDto(IconDensity.MDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/DC-mdpi.png"),
                BrandImageDto(IconDensity.XHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/DC-xhdpi.png"),
                BrandImageDto(IconDensity.XXHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/DC-xxhdpi.png"),
                BrandImageDto(IconDensity.XXXHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/DC-xxxhdpi.png"),
                BrandImageDto(IconDensity.SVG, true,   "https://static.cardbrands.example/images/mobile/input-icons/background/DC.svg"),
                BrandImageDto(IconDensity.HDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/DC-hdpi.png"),
                BrandImageDto(IconDensity.LDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/DC-ldpi.png"),
                BrandImageDto(IconDensity.MDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/DC-mdpi.png"),
                BrandImageDto(IconDensity.XHDPI, true, "https://static.cardbrands.example/images/mobile/input-icons/background/small/DC-xhdpi.png"),
                BrandImageDto(IconDensity.XXHDPI, true,"https://static.cardbrands.example/images/mobile/input-icons/background/small/DC-xxhdpi.png"),
                BrandImageDto(IconDensity.XXXHDPI, true,"https://static.cardbrands.example/images/mobile/input-icons/background/small/DC-xxxhdpi.png"),
            ),
            patterns = listOf(300..305, 36, 38, 39),
            excludePattern = null,
            validation = null,
            gaps = listOf(4, 10),
            length = listOf(14, 16, 19),
            code = SecurityCodeRule("CVV", listOf(3)),
        ),

        // DI — Discover
        CardBrandDto(
            type = "DI",
            niceType = "Discover",
            images = listOf(
                BrandImageDto(IconDensity.SVG, false,  "https://static.cardbrands.example/images/mobile/input-icons/DI.svg"),
                BrandImageDto(IconDensity.HDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/DI-hdpi.png"),
                BrandImageDto(IconDensity.LDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/DI-ldpi.png"),
                BrandImageDto(IconDensity.MDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/DI-mdpi.png"),
                BrandImageDto(IconDensity.XHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/DI-xhdpi.png"),
                BrandImageDto(IconDensity.XXHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/DI-xxhdpi.png"),
                BrandImageDto(IconDensity.XXXHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/DI-xxxhdpi.png"),
                BrandImageDto(IconDensity.SVG, true,   "https://static.cardbrands.example/images/mobile/input-icons/background/DI.svg"),
                BrandImageDto(IconDensity.HDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/DI-hdpi.png"),
                BrandImageDto(IconDensity.LDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/DI-ldpi.png"),
                BrandImageDto(IconDensity.MDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/DI-mdpi.png"),
                BrandImageDto(IconDensity.XHDPI, true, "https://static.cardbrands.example/images/mobile/input-icons/background/small/DI-xhdpi.png"),
                BrandImageDto(IconDensity.XXHDPI, true,"https://static.cardbrands.example/images/mobile/input-icons/background/small/DI-xxhdpi.png"),
                BrandImageDto(IconDensity.XXXHDPI, true,"https://static.cardbrands.example/images/mobile/input-icons/background/small/DI-xxxhdpi.png"),
            ),
            patterns = listOf(6011, 644..649, 65),
            excludePattern = null,
            validation = null,
            gaps = listOf(4, 8, 12),
            length = listOf(16, 19),
            code = SecurityCodeRule("CID", listOf(3)),
        ),

        // JC — JCB
        CardBrandDto(
            type = "JC",
            niceType = "JCB",
            images = listOf(
                BrandImageDto(IconDensity.SVG, false,  "https://static.cardbrands.example/images/mobile/input-icons/JC.svg"),
                BrandImageDto(IconDensity.HDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/JC-hdpi.png"),
                BrandImageDto(IconDensity.LDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/JC-ldpi.png"),
                BrandImageDto(IconDensity.MDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/JC-mdpi.png"),
                BrandImageDto(IconDensity.XHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/JC-xhdpi.png"),
                BrandImageDto(IconDensity.XXHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/JC-xxhdpi.png"),
                BrandImageDto(IconDensity.XXXHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/JC-xxxhdpi.png"),
                BrandImageDto(IconDensity.SVG, true,   "https://static.cardbrands.example/images/mobile/input-icons/background/JC.svg"),
                BrandImageDto(IconDensity.HDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/JC-hdpi.png"),
                BrandImageDto(IconDensity.LDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/JC-ldpi.png"),
                BrandImageDto(IconDensity.MDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/JC-mdpi.png"),
                BrandImageDto(IconDensity.XHDPI, true, "https://static.cardbrands.example/images/mobile/input-icons/background/small/JC-xhdpi.png"),
                BrandImageDto(IconDensity.XXHDPI, true,"https://static.cardbrands.example/images/mobile/input-icons/background/small/JC-xxhdpi.png"),
                BrandImageDto(IconDensity.XXXHDPI, true,"https://static.cardbrands.example/images/mobile/input-icons/background/small/JC-xxxhdpi.png"),
            ),
            patterns = listOf(2131, 1800, 3528..3589),
            excludePattern = null,
            validation = null,
            gaps = listOf(4, 8, 12),
            length = listOf(16, 17, 18, 19),
            code = SecurityCodeRule("CVV", listOf(3)),
        ),

        // UP — UnionPay
        CardBrandDto(
            type = "UP",
            niceType = "UnionPay",
            images = listOf(
                BrandImageDto(IconDensity.SVG, false,  "https://static.cardbrands.example/images/mobile/input-icons/UP.svg"),
                BrandImageDto(IconDensity.HDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/UP-hdpi.png"),
                BrandImageDto(IconDensity.LDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/UP-ldpi.png"),
                BrandImageDto(IconDensity.MDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/UP-mdpi.png"),
                BrandImageDto(IconDensity.XHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/UP-xhdpi.png"),
                BrandImageDto(IconDensity.XXHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/UP-xxhdpi.png"),
                BrandImageDto(IconDensity.XXXHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/UP-xxxhdpi.png"),
                BrandImageDto(IconDensity.SVG, true,   "https://static.cardbrands.example/images/mobile/input-icons/background/UP.svg"),
                BrandImageDto(IconDensity.HDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/UP-hdpi.png"),
                BrandImageDto(IconDensity.LDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/UP-ldpi.png"),
                BrandImageDto(IconDensity.MDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/UP-mdpi.png"),
                BrandImageDto(IconDensity.XHDPI, true, "https://static.cardbrands.example/images/mobile/input-icons/background/small/UP-xhdpi.png"),
                BrandImageDto(IconDensity.XXHDPI, true,"https://static.cardbrands.example/images/mobile/input-icons/background/small/UP-xxhdpi.png"),
                BrandImageDto(IconDensity.XXXHDPI, true,"https://static.cardbrands.example/images/mobile/input-icons/background/small/UP-xxxhdpi.png"),
            ),
            patterns = listOf(
                620, 624..626, 62100..62182, 62184..62187, 62185..62197, 62200..62205,
                622010..622999, 622018, 622019..622999, 62207..62209, 622126..622925,
                623..626, 6270, 6272, 6276, 627700..627779, 627781..627799,
                6282..6289, 6291, 6292,
            ),
            excludePattern = null,
            validation = null,
            gaps = listOf(4, 8, 12),
            length = listOf(16, 17, 18, 19),
            code = SecurityCodeRule("CVN", listOf(3)),
        ),

        // MS — Maestro
        CardBrandDto(
            type = "MS",
            niceType = "Maestro",
            images = listOf(
                BrandImageDto(IconDensity.SVG, false,  "https://static.cardbrands.example/images/mobile/input-icons/MS.svg"),
                BrandImageDto(IconDensity.HDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/MS-hdpi.png"),
                BrandImageDto(IconDensity.LDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/MS-ldpi.png"),
                BrandImageDto(IconDensity.MDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/MS-mdpi.png"),
                BrandImageDto(IconDensity.XHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/MS-xhdpi.png"),
                BrandImageDto(IconDensity.XXHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/MS-xxhdpi.png"),
                BrandImageDto(IconDensity.XXXHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/MS-xxxhdpi.png"),
                BrandImageDto(IconDensity.SVG, true,   "https://static.cardbrands.example/images/mobile/input-icons/background/MS.svg"),
                BrandImageDto(IconDensity.HDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/MS-hdpi.png"),
                BrandImageDto(IconDensity.LDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/MS-ldpi.png"),
                BrandImageDto(IconDensity.MDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/MS-mdpi.png"),
                BrandImageDto(IconDensity.XHDPI, true, "https://static.cardbrands.example/images/mobile/input-icons/background/small/MS-xhdpi.png"),
                BrandImageDto(IconDensity.XXHDPI, true,"https://static.cardbrands.example/images/mobile/input-icons/background/small/MS-xxhdpi.png"),
                BrandImageDto(IconDensity.XXXHDPI, true,"https://static.cardbrands.example/images/mobile/input-icons/background/small/MS-xxxhdpi.png"),
            ),
            patterns = listOf(493698, 500000..506698, 506779..508999, 56..59, 63, 67, 6),
            excludePattern = null,
            validation = null,
            gaps = listOf(4, 8, 12),
            length = listOf(12, 13, 14, 15, 16, 17, 18, 19),
            code = SecurityCodeRule("CVC", listOf(3)),
        ),

        // EL — Elo
        CardBrandDto(
            type = "EL",
            niceType = "Elo",
            images = listOf(
                BrandImageDto(IconDensity.SVG, false,  "https://static.cardbrands.example/images/mobile/input-icons/EL.svg"),
                BrandImageDto(IconDensity.HDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/EL-hdpi.png"),
                BrandImageDto(IconDensity.LDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/EL-ldpi.png"),
                BrandImageDto(IconDensity.MDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/EL-mdpi.png"),
                BrandImageDto(IconDensity.XHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/EL-xhdpi.png"),
                BrandImageDto(IconDensity.XXHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/EL-xxhdpi.png"),
                BrandImageDto(IconDensity.XXXHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/EL-xxxhdpi.png"),
                BrandImageDto(IconDensity.SVG, true,   "https://static.cardbrands.example/images/mobile/input-icons/background/EL.svg"),
                BrandImageDto(IconDensity.HDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/EL-hdpi.png"),
                BrandImageDto(IconDensity.LDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/EL-ldpi.png"),
                BrandImageDto(IconDensity.MDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/EL-mdpi.png"),
                BrandImageDto(IconDensity.XHDPI, true, "https://static.cardbrands.example/images/mobile/input-icons/background/small/EL-xhdpi.png"),
                BrandImageDto(IconDensity.XXHDPI, true,"https://static.cardbrands.example/images/mobile/input-icons/background/small/EL-xxhdpi.png"),
                BrandImageDto(IconDensity.XXXHDPI, true,"https://static.cardbrands.example/images/mobile/input-icons/background/small/EL-xxxhdpi.png"),
            ),
            patterns = listOf(
                401178, 401179, 438935, 457631, 457632, 431274, 451416, 457393,
                504175, 506699..506778, 509000..509999, 627780, 636297, 636368,
                650031..650033, 650035..650051, 650405..650439, 650485..650538,
                650541..650598, 650700..650718, 650720..650727, 650901..650978,
                651652..651679, 655000..655019, 655021..655058,
            ),
            excludePattern = null,
            validation = null,
            gaps = listOf(4, 8, 12),
            length = listOf(16),
            code = SecurityCodeRule("CVE", listOf(3)),
        ),

        // HI — Hiper
        CardBrandDto(
            type = "HI",
            niceType = "Hiper",
            images = listOf(
                BrandImageDto(IconDensity.SVG, false,  "https://static.cardbrands.example/images/mobile/input-icons/HI.svg"),
                BrandImageDto(IconDensity.HDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/HI-hdpi.png"),
                BrandImageDto(IconDensity.LDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/HI-ldpi.png"),
                BrandImageDto(IconDensity.MDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/HI-mdpi.png"),
                BrandImageDto(IconDensity.XHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/HI-xhdpi.png"),
                BrandImageDto(IconDensity.XXHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/HI-xxhdpi.png"),
                BrandImageDto(IconDensity.XXXHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/HI-xxxhdpi.png"),
                BrandImageDto(IconDensity.SVG, true,   "https://static.cardbrands.example/images/mobile/input-icons/background/HI.svg"),
                BrandImageDto(IconDensity.HDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/HI-hdpi.png"),
                BrandImageDto(IconDensity.LDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/HI-ldpi.png"),
                BrandImageDto(IconDensity.MDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/HI-mdpi.png"),
                BrandImageDto(IconDensity.XHDPI, true, "https://static.cardbrands.example/images/mobile/input-icons/background/small/HI-xhdpi.png"),
                BrandImageDto(IconDensity.XXHDPI, true,"https://static.cardbrands.example/images/mobile/input-icons/background/small/HI-xxhdpi.png"),
                BrandImageDto(IconDensity.XXXHDPI, true,"https://static.cardbrands.example/images/mobile/input-icons/background/small/HI-xxxhdpi.png"),
            ),
            patterns = listOf(637095, 637568, 637599, 637609, 637612),
            excludePattern = null,
            validation = null,
            gaps = listOf(4, 8, 12),
            length = listOf(16),
            code = SecurityCodeRule("CVC", listOf(3)),
        ),

        // HI — Hipercard (brand="HI" but description="Hipercard", different bins)
        CardBrandDto(
            type = "HI",
            niceType = "Hipercard",
            images = listOf(
                BrandImageDto(IconDensity.SVG, false,  "https://static.cardbrands.example/images/mobile/input-icons/HI.svg"),
                BrandImageDto(IconDensity.HDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/HI-hdpi.png"),
                BrandImageDto(IconDensity.LDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/HI-ldpi.png"),
                BrandImageDto(IconDensity.MDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/HI-mdpi.png"),
                BrandImageDto(IconDensity.XHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/HI-xhdpi.png"),
                BrandImageDto(IconDensity.XXHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/HI-xxhdpi.png"),
                BrandImageDto(IconDensity.XXXHDPI, false, "https://static.cardbrands.example/images/mobile/input-icons/small/HI-xxxhdpi.png"),
                BrandImageDto(IconDensity.SVG, true,   "https://static.cardbrands.example/images/mobile/input-icons/background/HI.svg"),
                BrandImageDto(IconDensity.HDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/HI-hdpi.png"),
                BrandImageDto(IconDensity.LDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/HI-ldpi.png"),
                BrandImageDto(IconDensity.MDPI, true,  "https://static.cardbrands.example/images/mobile/input-icons/background/small/HI-mdpi.png"),
                BrandImageDto(IconDensity.XHDPI, true, "https://static.cardbrands.example/images/mobile/input-icons/background/small/HI-xhdpi.png"),
                BrandImageDto(IconDensity.XXHDPI, true,"https://static.cardbrands.example/images/mobile/input-icons/background/small/HI-xxhdpi.png"),
                BrandImageDto(IconDensity.XXXHDPI, true,"https://static.cardbrands.example/images/mobile/input-icons/background/small/HI-xxxhdpi.png"),
            ),
            patterns = listOf(606282),
            excludePattern = null,
            validation = null,
            gaps = listOf(4, 8, 12),
            length = listOf(16),
            code = SecurityCodeRule("CVC", listOf(3)),
        ),
    )
}
