/*
 * Builds, once when the class is initialized, a fixed list of six card brand records. Each record
 * holds a two-letter code, a display name, fourteen icon entries, a list of integers, an optional
 * anchored regex, the tag "standard", two more small integer lists and a security-code rule. All
 * of the work happens in the static initializer, and there are no methods, so callers only read
 * cardBrands. Its order is VI, MC, VD, MP, AE, MD. The density constants and the boxed Integers
 * three, four, eight, twelve and sixteen are created once. They are reused across brands, both as
 * array indices and as list elements.
 */
package com.sydalia.direct.internal;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Declared abstract but with no abstract members, so it cannot be instantiated and serves only as
 * a holder for the static list.
 */
public abstract class CardBrandRegistry2 {

    /**
     * Raw List whose elements are the six CardBrandDto objects. It is final and assigned exactly
     * once, at the end of the static block. Any exception thrown while building the brands fails
     * class initialization: the first access throws ExceptionInInitializerError and later accesses
     * throw NoClassDefFoundError.
     */
    public static final List cardBrands;

    static {
        // Six slots are filled in index order 0 to 5 before the array is wrapped into cardBrands.
        // Any slot left unset would reach the list as null, and a seventh assignment would throw
        // ArrayIndexOutOfBoundsException.
        CardBrandDto[] brands = new CardBrandDto[6];

        Object cardBrandCompanion = CardBrandDto.Companion;
        // Fourteen icon slots. The first seven carry the flag false and the last seven carry true.
        // Each half covers SVG plus six raster densities in the fixed order svg, hdpi, ldpi, mdpi,
        // xhdpi, xxhdpi, xxxhdpi, which every brand below repeats.
        BrandImageDto[] visaImages = new BrandImageDto[14];
        Object imageCompanion = BrandImageDto.Companion;
        // The density values are captured once in locals so all six brands share them.
        IconDensity svgDensity = IconDensity.SVG;
        IconStyle.Companion iconStyleCompanion = IconStyle.Companion;
        visaImages[0] = new BrandImageDto(svgDensity, false, "https://static.payments.example/images/mobile/input-icons/VI.svg");
        IconDensity hdpi = IconDensity.HDPI;
        visaImages[1] = new BrandImageDto(hdpi, false, "https://static.payments.example/images/mobile/input-icons/small/VI-hdpi.png");
        IconDensity ldpi = IconDensity.LDPI;
        visaImages[2] = new BrandImageDto(ldpi, false, "https://static.payments.example/images/mobile/input-icons/small/VI-ldpi.png");
        IconDensity mdpi = IconDensity.MDPI;
        // The boxed Integer three does several jobs. Unboxed, it is an array index, both here and
        // for brand slot 3. It is also an element of the code-length lists and the whole of AE's
        // fourth argument.
        Integer three = 3;
        visaImages[three] = new BrandImageDto(mdpi, false, "https://static.payments.example/images/mobile/input-icons/small/VI-mdpi.png");
        IconDensity xhdpi = IconDensity.XHDPI;
        // four is likewise reused as an index, as the only element of visaSizes, as the first
        // element of every installment-named list and as AE's second code length.
        Integer four = 4;
        visaImages[four] = new BrandImageDto(xhdpi, false, "https://static.payments.example/images/mobile/input-icons/small/VI-xhdpi.png");
        IconDensity xxhdpi = IconDensity.XXHDPI;
        visaImages[5] = new BrandImageDto(xxhdpi, false, "https://static.payments.example/images/mobile/input-icons/small/VI-xxhdpi.png");
        IconDensity xxxhdpi = IconDensity.XXXHDPI;
        visaImages[6] = new BrandImageDto(xxxhdpi, false, "https://static.payments.example/images/mobile/input-icons/small/VI-xxxhdpi.png");
        // From here the same density sequence repeats with the flag set to true, pointing at the
        // background variant of each asset.
        visaImages[7] = new BrandImageDto(svgDensity, true, "https://static.payments.example/images/mobile/input-icons/background/VI.svg");
        // eight serves as icon index 8 and as the middle element of the installment-named lists.
        Integer eight = 8;
        visaImages[eight] = new BrandImageDto(hdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/VI-hdpi.png");
        visaImages[9] = new BrandImageDto(ldpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/VI-ldpi.png");
        visaImages[10] = new BrandImageDto(mdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/VI-mdpi.png");
        visaImages[11] = new BrandImageDto(xhdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/VI-xhdpi.png");
        // twelve serves as icon index 12 and as the last element of the installment-named lists
        // for every brand except AE.
        Integer twelve = 12;
        visaImages[twelve] = new BrandImageDto(xxhdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/VI-xxhdpi.png");
        visaImages[13] = new BrandImageDto(xxxhdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/VI-xxxhdpi.png");
        // Passing the array as the vararg yields a 14-element list in array order, so index 0 is
        // always the SVG entry with flag false.
        List visaImageList = CollectionsKt.listOf(visaImages);

        // VI's fourth constructor argument is the single value [4]. In the same position MC, VD,
        // MP and MD get lists of prefixes, and AE gets [3].
        List visaSizes = CollectionsKt.listOf(four);

        // The pattern [4, 8, 12] recurs for VI, MC, VD, MP and MD; only AE differs, with [4, 10].
        List visaInstallments = CollectionsKt.listOf(four, eight, twelve);

        // sixteen is the sole element of the eighth constructor argument for five brands; AE alone
        // gets 15.
        Integer sixteen = 16;
        List visaSecondary = CollectionsKt.listOf(sixteen);

        Object securityCompanion = SecurityCodeRule.Companion;
        List visaCodeLength = CollectionsKt.listOf(three);
        // Every brand uses the same label "Security Code". Only the list of lengths varies: [3]
        // for five brands, and [3, 4] for AE.
        SecurityCodeRule visaSecurity = new SecurityCodeRule("Security Code", visaCodeLength);

        // The fifth argument is a regex of the form ^( followed by alternating six-digit prefixes
        // and a closing ). It has no trailing $, so any string that begins with a listed prefix
        // matches. For example "4985891234" matches through 498589. "4985" matches nothing, since
        // every alternative needs six characters.
        brands[0] = new CardBrandDto("VI", "Visa", visaImageList, visaSizes, "^(498589|498590|498588|498587|492143|491580|491567|491566|491365|491344|491282|491089|490950|490256|485044|485043|483112|483104|483030|481517|481516|481279|480078|480076|480066|480062|479303|477961|477261|477177|477130|476890|476840|476687|476684|476588|474646|474176|474174|473993|471239|469693|469495|467596|466397|465829|465828|465762|465498|465497|465496|465495|462278|460766|460700|460068|459497|457476|457386|457249|455537|455533|455511|455510|455509|451312|449700|449187|446986|446985|446878|446118|446117|446116|446115|445017|445016|444889|444888|442192|441549|441545|441313|441312|438099|435769|434798|433454|433194|433126|432049|430967|429522|428464|426808|426188|425984|425983|422671|422299|421364|421316|421003|420807|419823|419822|419821|419335|419334|418928|418914|416916|415269|415231|413131|413098|412432|412294|411808|410177|410128|409851|408400|408343|408341|408340|407848|407612|405930|405689|405063|402766|400889|400820|400819|400443|400195)", "standard", visaInstallments, visaSecondary, visaSecurity);

        // Same 14-slot layout as VI, with the MC asset names; the shared Integer indices three,
        // four, eight and twelve are reused.
        BrandImageDto[] mastercardImages = new BrandImageDto[14];
        mastercardImages[0] = new BrandImageDto(svgDensity, false, "https://static.payments.example/images/mobile/input-icons/MC.svg");
        mastercardImages[1] = new BrandImageDto(hdpi, false, "https://static.payments.example/images/mobile/input-icons/small/MC-hdpi.png");
        mastercardImages[2] = new BrandImageDto(ldpi, false, "https://static.payments.example/images/mobile/input-icons/small/MC-ldpi.png");
        mastercardImages[three] = new BrandImageDto(mdpi, false, "https://static.payments.example/images/mobile/input-icons/small/MC-mdpi.png");
        mastercardImages[four] = new BrandImageDto(xhdpi, false, "https://static.payments.example/images/mobile/input-icons/small/MC-xhdpi.png");
        mastercardImages[5] = new BrandImageDto(xxhdpi, false, "https://static.payments.example/images/mobile/input-icons/small/MC-xxhdpi.png");
        mastercardImages[6] = new BrandImageDto(xxxhdpi, false, "https://static.payments.example/images/mobile/input-icons/small/MC-xxxhdpi.png");
        mastercardImages[7] = new BrandImageDto(svgDensity, true, "https://static.payments.example/images/mobile/input-icons/background/MC.svg");
        mastercardImages[eight] = new BrandImageDto(hdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/MC-hdpi.png");
        mastercardImages[9] = new BrandImageDto(ldpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/MC-ldpi.png");
        mastercardImages[10] = new BrandImageDto(mdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/MC-mdpi.png");
        mastercardImages[11] = new BrandImageDto(xhdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/MC-xhdpi.png");
        mastercardImages[twelve] = new BrandImageDto(xxhdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/MC-xxhdpi.png");
        mastercardImages[13] = new BrandImageDto(xxxhdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/MC-xxxhdpi.png");
        // Wraps the MC icon array in slot order, just as for VI.
        List mastercardImageList = CollectionsKt.listOf(mastercardImages);

        // 24 integer prefixes of mixed width. 5 has one digit; 23 to 26 have two; 223 to 229, 270
        // and 271 have three; 2221 to 2229 and 2720 have four. Because they are stored as
        // Integers, their widths vary and cannot be read as fixed-length strings.
        List mastercardBins = CollectionsKt.listOf(
            5, 2221, 2222, 2223, 2224, 2225, 2226, 2227, 2228, 2229,
            223, 224, 225, 226, 227, 228, 229,
            23, 24, 25, 26,
            270, 271, 2720
        );

        // The same three trailing values as VI are rebuilt as new lists, so no list instance is
        // shared between brands.
        List mastercardInstallments = CollectionsKt.listOf(four, eight, twelve);
        List mastercardSecondary = CollectionsKt.listOf(sixteen);
        List mastercardCodeLength = CollectionsKt.listOf(three);
        SecurityCodeRule mastercardSecurity = new SecurityCodeRule("Security Code", mastercardCodeLength);

        // MC is the only brand besides VI with a non-null pattern. Its alternatives are the same
        // six-digit prefixes, in the same order, as the MD list below, plus 539978. That value is
        // absent from the MD list and is the whole of MP's list. Keeping MC and MD in step means
        // editing both places.
        brands[1] = new CardBrandDto("MC", "Mastercard", mastercardImageList, mastercardBins, "^(527374|544505|589617|588772|559471|558426|557991|557924|557923|557922|557921|557920|557910|557909|557908|557907|557906|557905|557875|557874|557604|557602|557561|557551|555924|554964|554628|554627|554492|554173|553800|553467|551515|551509|551507|551440|551353|551244|551238|551081|551077|550897|550233|549685|549672|549613|546378|545730|545325|545290|543924|539978|539975|539955|539944|538984|538405|538088|537938|537030|536783|535943|535900|534926|534381|533987|533922|533609|532485|531294|530686|530113|529575|529571|529093|529028|528598|528480|528430|528074|526498|526476|526424|526404|526400|526354|526197|526196|526194|526192|525678|524711|524021|523691|523595|520698|520694|520416|520116|518847|517795|517771|517747|517721|517712|517440|517439|516611|516594|516576|516415|516102|516016|512280|511852|511765|511761|511265|511114|510586|506449|506441|506439|506432|506429|506428|506427|506424|506423|506422|506421|506416|506415|506414|506413|506412|506411|506410|506407|506406|506405|506402|506399|506398|506397|506393|506392|506391|506389|506386|506384|506383|506380|506377|506374|506373|506367|506365|506364|506361|506356|506355|506354|506353|506352|506351|506350|506344|506343|506342|506341|506340|506337|506336|506335|506334|506333|506332|506323|506320|506319|506314|506313|506312|506311|506309|506307|506306|506305|506304|506303|506302|506300|506297|506294|506287|506284|506283|506282|506280|506279|506278|506277|506275|506274|506273|506270|506269|506265|506263|506259|506258|506257|506255|506254|506253|506251|506250|506249|506247|506245|506236|506229|506228|506221|506218|506217|506215|506214|506213|506212|506206|506205|506204|506201|506199|504563|504536|502275|522312|522794|523013|577991|528877)", "standard", mastercardInstallments, mastercardSecondary, mastercardSecurity);

        // Built directly through varargs instead of a named array. It gives the same 14 entries in
        // the same density and flag order as VI and MC.
        List vdImageList = CollectionsKt.listOf(
            new BrandImageDto(svgDensity, false, "https://static.payments.example/images/mobile/input-icons/VD.svg"),
            new BrandImageDto(hdpi, false, "https://static.payments.example/images/mobile/input-icons/small/VD-hdpi.png"),
            new BrandImageDto(ldpi, false, "https://static.payments.example/images/mobile/input-icons/small/VD-ldpi.png"),
            new BrandImageDto(mdpi, false, "https://static.payments.example/images/mobile/input-icons/small/VD-mdpi.png"),
            new BrandImageDto(xhdpi, false, "https://static.payments.example/images/mobile/input-icons/small/VD-xhdpi.png"),
            new BrandImageDto(xxhdpi, false, "https://static.payments.example/images/mobile/input-icons/small/VD-xxhdpi.png"),
            new BrandImageDto(xxxhdpi, false, "https://static.payments.example/images/mobile/input-icons/small/VD-xxxhdpi.png"),
            new BrandImageDto(svgDensity, true, "https://static.payments.example/images/mobile/input-icons/background/VD.svg"),
            new BrandImageDto(hdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/VD-hdpi.png"),
            new BrandImageDto(ldpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/VD-ldpi.png"),
            new BrandImageDto(mdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/VD-mdpi.png"),
            new BrandImageDto(xhdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/VD-xhdpi.png"),
            new BrandImageDto(xxhdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/VD-xxhdpi.png"),
            new BrandImageDto(xxxhdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/VD-xxxhdpi.png")
        );

        // Six-digit Integer prefixes for VD. Values such as 498587, 400819 and 498590 also appear
        // as alternatives in the VI pattern, so a change to one of these places does not update
        // the other.
        List vdBins = CollectionsKt.listOf(
            400819, 480062, 476840, 474174, 434798, 422671, 425983, 433454, 425984, 491282,
            491089, 483030, 421316, 474176, 430967, 480078, 476588, 491365, 491580, 491567,
            491566, 442192, 418928, 490256, 477961, 477261, 477177, 476890, 476687, 446986,
            446985, 490950, 473993, 469495, 466397, 467596, 400889, 441549, 441545, 429522,
            405930, 476684, 449700, 449187, 408340, 446115, 441312, 498587, 455509, 446117,
            446116, 411808, 408343, 481517, 446118, 408341, 481516, 455537, 455533, 455510,
            410177, 455511, 441313, 415231, 409851, 491566, 416916, 418914, 407612, 435769,
            428464, 477130, 465762, 413098, 432049, 446878, 400820, 445016, 445017, 469693,
            460700, 460766, 400195, 412432, 415269, 421364, 402766, 419821, 480066, 480076,
            457386, 483104, 483112, 419822, 419823, 457249, 408400, 421003, 426188, 485043,
            485044, 400443, 410128, 465828, 465829, 492143, 407848, 426808, 465495, 465496,
            465497, 465498, 444888, 444889, 491344, 481279, 405063, 413131, 419334, 419335,
            438099, 459497, 462278, 460068, 474646, 479303, 422299, 471239, 457476, 412294,
            420807, 498588, 498590
        );

        // The same values as VI, built as separate list instances.
        List vdInstallments = CollectionsKt.listOf(four, eight, twelve);
        List vdSecondary = CollectionsKt.listOf(sixteen);
        List vdCodeLength = CollectionsKt.listOf(three);
        SecurityCodeRule vdSecurity = new SecurityCodeRule("Security Code", vdCodeLength);

        // VD passes null where VI and MC pass a pattern, leaving vdBins as its only prefix data.
        // The name literal contains a non-ASCII é, so the source must be compiled with an encoding
        // that reads that character correctly.
        brands[2] = new CardBrandDto("VD", "Visa Débito", vdImageList, vdBins, null, "standard", vdInstallments, vdSecondary, vdSecurity);

        // The MP icons follow the identical 14-entry layout.
        List mpImageList = CollectionsKt.listOf(
            new BrandImageDto(svgDensity, false, "https://static.payments.example/images/mobile/input-icons/MP.svg"),
            new BrandImageDto(hdpi, false, "https://static.payments.example/images/mobile/input-icons/small/MP-hdpi.png"),
            new BrandImageDto(ldpi, false, "https://static.payments.example/images/mobile/input-icons/small/MP-ldpi.png"),
            new BrandImageDto(mdpi, false, "https://static.payments.example/images/mobile/input-icons/small/MP-mdpi.png"),
            new BrandImageDto(xhdpi, false, "https://static.payments.example/images/mobile/input-icons/small/MP-xhdpi.png"),
            new BrandImageDto(xxhdpi, false, "https://static.payments.example/images/mobile/input-icons/small/MP-xxhdpi.png"),
            new BrandImageDto(xxxhdpi, false, "https://static.payments.example/images/mobile/input-icons/small/MP-xxxhdpi.png"),
            new BrandImageDto(svgDensity, true, "https://static.payments.example/images/mobile/input-icons/background/MP.svg"),
            new BrandImageDto(hdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/MP-hdpi.png"),
            new BrandImageDto(ldpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/MP-ldpi.png"),
            new BrandImageDto(mdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/MP-mdpi.png"),
            new BrandImageDto(xhdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/MP-xhdpi.png"),
            new BrandImageDto(xxhdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/MP-xxhdpi.png"),
            new BrandImageDto(xxxhdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/MP-xxxhdpi.png")
        );

        // A single prefix. It also appears in the MC pattern but not in the MD list.
        List mpBins = CollectionsKt.listOf(539978);
        List mpInstallments = CollectionsKt.listOf(four, eight, twelve);
        List mpSecondary = CollectionsKt.listOf(sixteen);
        List mpCodeLength = CollectionsKt.listOf(three);
        SecurityCodeRule mpSecurity = new SecurityCodeRule("Security Code", mpCodeLength);

        // The Integer three is unboxed here to index slot 3.
        brands[three] = new CardBrandDto("MP", "Tarjeta MercadoPago", mpImageList, mpBins, null, "standard", mpInstallments, mpSecondary, mpSecurity);

        // The AE icons follow the same 14-entry layout.
        List aeImageList = CollectionsKt.listOf(
            new BrandImageDto(svgDensity, false, "https://static.payments.example/images/mobile/input-icons/AE.svg"),
            new BrandImageDto(hdpi, false, "https://static.payments.example/images/mobile/input-icons/small/AE-hdpi.png"),
            new BrandImageDto(ldpi, false, "https://static.payments.example/images/mobile/input-icons/small/AE-ldpi.png"),
            new BrandImageDto(mdpi, false, "https://static.payments.example/images/mobile/input-icons/small/AE-mdpi.png"),
            new BrandImageDto(xhdpi, false, "https://static.payments.example/images/mobile/input-icons/small/AE-xhdpi.png"),
            new BrandImageDto(xxhdpi, false, "https://static.payments.example/images/mobile/input-icons/small/AE-xxhdpi.png"),
            new BrandImageDto(xxxhdpi, false, "https://static.payments.example/images/mobile/input-icons/small/AE-xxxhdpi.png"),
            new BrandImageDto(svgDensity, true, "https://static.payments.example/images/mobile/input-icons/background/AE.svg"),
            new BrandImageDto(hdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/AE-hdpi.png"),
            new BrandImageDto(ldpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/AE-ldpi.png"),
            new BrandImageDto(mdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/AE-mdpi.png"),
            new BrandImageDto(xhdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/AE-xhdpi.png"),
            new BrandImageDto(xxhdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/AE-xxhdpi.png"),
            new BrandImageDto(xxxhdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/AE-xxxhdpi.png")
        );

        // AE's fourth argument is [3], the only value in that position that is neither a six-digit
        // prefix list nor VI's [4].
        List aeSizes = CollectionsKt.listOf(three);
        // The only installment-named list that breaks the [4, 8, 12] pattern: the literal 10 is
        // autoboxed, and twelve is not used.
        List aeInstallments = CollectionsKt.listOf(four, 10);
        // 15 is a fresh autoboxed literal, not the shared sixteen used by the other five brands.
        List aeSecondary = CollectionsKt.listOf(15);
        // The only brand with two values in its security-code list, 3 and 4, in that order.
        List aeCodeLength = CollectionsKt.listOf(three, four);
        SecurityCodeRule aeSecurity = new SecurityCodeRule("Security Code", aeCodeLength);

        // The Integer four is unboxed to place AE in slot 4.
        brands[four] = new CardBrandDto("AE", "American Express", aeImageList, aeSizes, null, "standard", aeInstallments, aeSecondary, aeSecurity);

        // The MD icons follow the same 14-entry layout.
        List mdImageList = CollectionsKt.listOf(
            new BrandImageDto(svgDensity, false, "https://static.payments.example/images/mobile/input-icons/MD.svg"),
            new BrandImageDto(hdpi, false, "https://static.payments.example/images/mobile/input-icons/small/MD-hdpi.png"),
            new BrandImageDto(ldpi, false, "https://static.payments.example/images/mobile/input-icons/small/MD-ldpi.png"),
            new BrandImageDto(mdpi, false, "https://static.payments.example/images/mobile/input-icons/small/MD-mdpi.png"),
            new BrandImageDto(xhdpi, false, "https://static.payments.example/images/mobile/input-icons/small/MD-xhdpi.png"),
            new BrandImageDto(xxhdpi, false, "https://static.payments.example/images/mobile/input-icons/small/MD-xxhdpi.png"),
            new BrandImageDto(xxxhdpi, false, "https://static.payments.example/images/mobile/input-icons/small/MD-xxxhdpi.png"),
            new BrandImageDto(svgDensity, true, "https://static.payments.example/images/mobile/input-icons/background/MD.svg"),
            new BrandImageDto(hdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/MD-hdpi.png"),
            new BrandImageDto(ldpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/MD-ldpi.png"),
            new BrandImageDto(mdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/MD-mdpi.png"),
            new BrandImageDto(xhdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/MD-xhdpi.png"),
            new BrandImageDto(xxhdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/MD-xxhdpi.png"),
            new BrandImageDto(xxxhdpi, true, "https://static.payments.example/images/mobile/input-icons/background/small/MD-xxxhdpi.png")
        );

        // This list matches the MC pattern's alternatives one for one, in the same order, except
        // that it omits 539978. It starts at 527374, ends at 528877 and includes the long 506xxx
        // run.
        List mdBins = CollectionsKt.listOf(
            527374, 544505, 589617, 588772, 559471, 558426, 557991, 557924, 557923, 557922,
            557921, 557920, 557910, 557909, 557908, 557907, 557906, 557905, 557875, 557874,
            557604, 557602, 557561, 557551, 555924, 554964, 554628, 554627, 554492, 554173,
            553800, 553467, 551515, 551509, 551507, 551440, 551353, 551244, 551238, 551081,
            551077, 550897, 550233, 549685, 549672, 549613, 546378, 545730, 545325, 545290,
            543924, 539975, 539955, 539944, 538984, 538405, 538088, 537938, 537030, 536783,
            535943, 535900, 534926, 534381, 533987, 533922, 533609, 532485, 531294, 530686,
            530113, 529575, 529571, 529093, 529028, 528598, 528480, 528430, 528074, 526498,
            526476, 526424, 526404, 526400, 526354, 526197, 526196, 526194, 526192, 525678,
            524711, 524021, 523691, 523595, 520698, 520694, 520416, 520116, 518847, 517795,
            517771, 517747, 517721, 517712, 517440, 517439, 516611, 516594, 516576, 516415,
            516102, 516016, 512280, 511852, 511765, 511761, 511265, 511114, 510586, 506449,
            506441, 506439, 506432, 506429, 506428, 506427, 506424, 506423, 506422, 506421,
            506416, 506415, 506414, 506413, 506412, 506411, 506410, 506407, 506406, 506405,
            506402, 506399, 506398, 506397, 506393, 506392, 506391, 506389, 506386, 506384,
            506383, 506380, 506377, 506374, 506373, 506367, 506365, 506364, 506361, 506356,
            506355, 506354, 506353, 506352, 506351, 506350, 506344, 506343, 506342, 506341,
            506340, 506337, 506336, 506335, 506334, 506333, 506332, 506323, 506320, 506319,
            506314, 506313, 506312, 506311, 506309, 506307, 506306, 506305, 506304, 506303,
            506302, 506300, 506297, 506294, 506287, 506284, 506283, 506282, 506280, 506279,
            506278, 506277, 506275, 506274, 506273, 506270, 506269, 506265, 506263, 506259,
            506258, 506257, 506255, 506254, 506253, 506251, 506250, 506249, 506247, 506245,
            506236, 506229, 506228, 506221, 506218, 506217, 506215, 506214, 506213, 506212,
            506206, 506205, 506204, 506201, 506199, 504563, 504536, 502275, 522312, 522794,
            523013, 577991, 528877
        );

        // The same values as the other standard brands, built as new lists.
        List mdInstallments = CollectionsKt.listOf(four, eight, twelve);
        List mdSecondary = CollectionsKt.listOf(sixteen);
        List mdCodeLength = CollectionsKt.listOf(three);
        // Same label and single length 3 as VI, MC, VD and MP.
        SecurityCodeRule mdSecurity = new SecurityCodeRule("Security Code", mdCodeLength);

        // Slot 5 uses a plain int literal, because no shared Integer five exists.
        brands[5] = new CardBrandDto("MD", "Mastercard Débito", mdImageList, mdBins, null, "standard", mdInstallments, mdSecondary, mdSecurity);

        // Wraps the filled array in index order VI, MC, VD, MP, AE, MD; this is the only write to
        // cardBrands.
        cardBrands = CollectionsKt.listOf(brands);
    }
}
