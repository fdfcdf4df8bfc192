/*
 * Holds a fixed table of nineteen CardBrandDto entries, built once in a static initializer and
 * exposed through a single public static final field. Nothing is computed here: each entry is
 * written out as literal constructor arguments, nested with BrandImageDto, IconDensity and
 * SecurityCodeRule values, and wrapped in Kotlin's CollectionsKt.listOf. The JVM runs the
 * initializer once, when the class is first initialized, so code that reads the field always gets
 * the finished list and needs no setup call beforehand. The class is abstract and declares no
 * methods, so it acts only as a holder for that one field.
 */
package com.sydalia.direct.internal;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Static registry of supported card brands.
 */
public abstract class CardBrandRegistry {

   /**
    * Declared as a raw List, so each element comes back as Object and callers must cast it to
    * CardBrandDto. The final modifier stops the reference from being reassigned, but it does not
    * control whether the list contents can change; that depends on what listOf returns. Elements
    * keep the order in which they are written below, starting with the "VI" entry and ending with
    * the second "CS" entry. Codes are not unique: two entries carry "MS" and two carry "CS", so a
    * code alone does not pick out a single entry.
    */
   public static final List cardBrands;

   static{

      // Each CardBrandDto receives, in order: a two-letter code, a name, fourteen BrandImageDto
      // values, an integer list, either null or a regular-expression-style string anchored with ^,
      // a mode word, an integer list, a single-value list, and a SecurityCodeRule. The images pair
      // each of the seven IconDensity values once with false and once with true, so 19 entries
      // yield 266 images. The mode word is "standard", except "none" for both "MS" entries and
      // "naranja" for "NJ". Every value in the seventh list is smaller than the eighth list's
      // value; for "AE", 4 and 10 are both below 15. Some numbers appear in more than one entry:
      // 589562 appears in the "MC" and "AG" patterns and in the "NJ" list.
      cardBrands = CollectionsKt.listOf(
         new CardBrandDto(
            "VI",
            "Visa",
            CollectionsKt.listOf(
                  new BrandImageDto[]{
                     new BrandImageDto(
                           IconDensity.SVG,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/VI.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/VI-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/VI-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/VI-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/VI-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/VI-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/VI-xxxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.SVG,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/VI.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/VI-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/VI-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/VI-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/VI-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/VI-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/VI-xxxhdpi.png"
                     )
                  }
            ),
            CollectionsKt.listOf( 4 ),
            "^(443264|400276|400615|402914|404625|405069|405515|405516|405755|405896|405897|406290|406291|406375|406652|406998|406999|408515|410082|410083|410121|410123|410853|411849|417309|421738|423623|428062|428063|428064|434795|437996|439818|442371|442548|444060|446343|446344|446347|450412|450799|451377|451701|451751|451756|451757|451758|451761|451763|451764|451765|451766|451767|451768|451769|451770|451772|451773|457596|457665|462815|463465|468508|473710|473711|473712|473714|473715|473716|473717|473718|473719|473720|473721|473722|473725|477051|477053|481397|481501|481502|481550|483002|483020|483188|489412|492528|499859|446344|446345|446346|400448)",
            "standard",
            CollectionsKt.listOf(new Integer[]{ 4, 8, 12 }),
            CollectionsKt.listOf( 16 ),
            new SecurityCodeRule( "Security Code", CollectionsKt.listOf( 3 ) )
         ),
         new CardBrandDto(
            "MC",
            "Mastercard",
            CollectionsKt.listOf(
                  new BrandImageDto[]{
                     new BrandImageDto(
                           IconDensity.SVG,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/MC.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MC-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MC-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MC-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MC-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MC-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MC-xxxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.SVG,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/MC.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MC-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MC-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MC-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MC-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MC-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MC-xxxhdpi.png"
                     )
                  }
            ),
            CollectionsKt.listOf(new Integer[]{ 5, 2221, 2222, 2223, 2224, 2225, 2226, 2227, 2228,
               2229, 223, 224, 225, 226, 227, 228, 229, 23, 24, 25, 26, 270, 271, 2720 }),
            "^(589657|589562|557039|522135|522137|527555|542702|544764|550073|528824|511849|551238|501105|501020|501021|501023|501062|501038|501057|588729|501041|501056|501075|501080|501081)",
            "standard",
            CollectionsKt.listOf(new Integer[]{ 4, 8, 12 }),
            CollectionsKt.listOf( 16 ),
            new SecurityCodeRule( "Security Code", CollectionsKt.listOf( 3 ) )
         ),
         new CardBrandDto(
            "AE",
            "Amex",
            CollectionsKt.listOf(
                  new BrandImageDto[]{
                     new BrandImageDto(
                           IconDensity.SVG,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/AE.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/AE-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/AE-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/AE-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/AE-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/AE-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/AE-xxxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.SVG,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/AE.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/AE-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/AE-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/AE-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/AE-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/AE-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/AE-xxxhdpi.png"
                     )
                  }
            ),
            CollectionsKt.listOf(new Integer[]{ 34, 37 }),
            null,
            "standard",
            CollectionsKt.listOf(new Integer[]{ 4, 10 }),
            CollectionsKt.listOf( 15 ),
            new SecurityCodeRule(
               "Security Code",
               CollectionsKt.listOf(new Integer[]{ 3, 4 })
            )
         ),
         new CardBrandDto(
            "MP",
            "Mercado Pago + Banco Patagonia",
            CollectionsKt.listOf(
                  new BrandImageDto[]{
                     new BrandImageDto(
                           IconDensity.SVG,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/MP.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MP-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MP-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MP-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MP-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MP-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MP-xxxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.SVG,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/MP.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MP-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MP-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MP-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MP-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MP-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MP-xxxhdpi.png"
                     )
                  }
            ),
            CollectionsKt.listOf(new Integer[]{ 515073, 515070, 532384, 532383 }),
            null,
            "standard",
            CollectionsKt.listOf(new Integer[]{ 4, 8, 12 }),
            CollectionsKt.listOf( 15 ),
            new SecurityCodeRule( "Security Code", CollectionsKt.listOf( 3 ) )
         ),
         new CardBrandDto(
            "NT",
            "Nativa Mastercard",
            CollectionsKt.listOf(
                  new BrandImageDto[]{
                     new BrandImageDto(
                           IconDensity.SVG,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/NT.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/NT-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/NT-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/NT-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/NT-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/NT-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/NT-xxxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.SVG,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/NT.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/NT-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/NT-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/NT-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/NT-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/NT-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/NT-xxxhdpi.png"
                     )
                  }
            ),
            CollectionsKt.listOf(new Integer[]{ 520053, 546553, 554472, 531847, 527601 }),
            null,
            "standard",
            CollectionsKt.listOf(new Integer[]{ 4, 8, 12 }),
            CollectionsKt.listOf( 16 ),
            new SecurityCodeRule( "Security Code", CollectionsKt.listOf( 3 ) )
         ),
         new CardBrandDto(
            "CL",
            "Cabal",
            CollectionsKt.listOf(
                  new BrandImageDto[]{
                     new BrandImageDto(
                           IconDensity.SVG,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/CL.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CL-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CL-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CL-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CL-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CL-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CL-xxxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.SVG,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/CL.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CL-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CL-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CL-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CL-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CL-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CL-xxxhdpi.png"
                     )
                  }
            ),
            CollectionsKt.listOf(
                  new Integer[]{ 627170, 589657, 603522, 604202, 604203, 604204, 604205, 604206,
                     604207, 604208, 604209, 604210, 604211, 604212, 604213, 604214, 604215, 604216,
                     604217, 604218, 604219, 604220, 604221, 604222, 604223, 604224, 604225, 604226,
                     604227, 604228, 604229, 604230, 604231, 604232, 604233, 604234, 604235, 604236,
                     604237, 604238, 604239, 604240, 604241, 604242, 604243, 604244, 604245, 604246,
                     604247, 604248, 604249, 604250, 604251, 604252, 604253, 604254, 604255, 604256,
                     604257, 604258, 604259, 604260, 604261, 604262, 604263, 604264, 604265, 604266,
                     604267, 604268, 604269, 604270, 604271, 604272, 604273, 604274, 604275, 604276,
                     604277, 604278, 604279, 604280, 604281, 604282, 604283, 604284, 604285, 604286,
                     604287, 604288, 604289, 604290, 604291, 604292, 604293, 604294, 604295, 604296,
                     604297, 604298, 604299, 604300, 604301, 604302, 604303, 604304, 604305, 604306,
                     604307, 604308, 604309, 604310, 604311, 604312, 604313, 604314, 604315, 604316,
                     604317, 604318, 604319, 604320, 604321, 604322, 604323, 604324, 604325, 604326,
                     604327, 604328, 604329, 604330, 604331, 604332, 604333, 604334, 604335, 604336,
                     604337, 604338, 604339, 604340, 604341, 604342, 604343, 604344, 604345, 604346,
                     604347, 604348, 604349, 604350, 604351, 604352, 604353, 604354, 604355, 604356,
                     604357, 604358, 604359, 604360, 604361, 604362, 604363, 604364, 604365, 604366,
                     604367, 604368, 604369, 604370, 604371, 604372, 604373, 604374, 604375, 604376,
                     604377, 604378, 604379, 604380, 604381, 604382, 604383, 604384, 604385, 604386,
                     604387, 604388, 604389, 604390, 604391, 604392, 604393, 604394, 604395, 604396,
                     604397, 604398, 604399, 604400 }
            ),
            "^(604201)",
            "standard",
            CollectionsKt.listOf(new Integer[]{ 4, 8, 12 }),
            CollectionsKt.listOf( 16 ),
            new SecurityCodeRule( "Security Code", CollectionsKt.listOf( 3 ) )
         ),
         new CardBrandDto(
            "TS",
            "Tarjeta Shopping",
            CollectionsKt.listOf(
                  new BrandImageDto[]{
                     new BrandImageDto(
                           IconDensity.SVG,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/TS.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/TS-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/TS-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/TS-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/TS-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/TS-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/TS-xxxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.SVG,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/TS.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/TS-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/TS-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/TS-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/TS-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/TS-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/TS-xxxhdpi.png"
                     )
                  }
            ),
            CollectionsKt.listOf( 27995 ),
            null,
            "standard",
            CollectionsKt.listOf(new Integer[]{ 4, 8, 12 }),
            CollectionsKt.listOf( 13 ),
            new SecurityCodeRule( "Security Code", CollectionsKt.listOf( 3 ) )
         ),
         new CardBrandDto(
            "DC",
            "Diners",
            CollectionsKt.listOf(
                  new BrandImageDto[]{
                     new BrandImageDto(
                           IconDensity.SVG,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/DC.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/DC-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/DC-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/DC-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/DC-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/DC-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/DC-xxxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.SVG,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/DC.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/DC-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/DC-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/DC-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/DC-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/DC-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/DC-xxxhdpi.png"
                     )
                  }
            ),
            CollectionsKt.listOf(new Integer[]{ 30, 36, 38 }),
            "^((3646)|(3648))",
            "standard",
            CollectionsKt.listOf(new Integer[]{ 4, 10 }),
            CollectionsKt.listOf( 14 ),
            new SecurityCodeRule( "Security Code", CollectionsKt.listOf( 3 ) )
         ),
         new CardBrandDto(
            "CS",
            "Cencosud",
            CollectionsKt.listOf(
                  new BrandImageDto[]{
                     new BrandImageDto(
                           IconDensity.SVG,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/CS.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CS-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CS-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CS-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CS-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CS-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CS-xxxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.SVG,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/CS.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CS-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CS-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CS-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CS-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CS-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CS-xxxhdpi.png"
                     )
                  }
            ),
            CollectionsKt.listOf( 603493 ),
            null,
            "standard",
            CollectionsKt.listOf(new Integer[]{ 4, 8, 12 }),
            CollectionsKt.listOf( 16 ),
            new SecurityCodeRule( "Security Code", CollectionsKt.listOf( 3 ) )
         ),
         new CardBrandDto(
            "AG",
            "Argencard",
            CollectionsKt.listOf(
                  new BrandImageDto[]{
                     new BrandImageDto(
                           IconDensity.SVG,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/AG.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/AG-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/AG-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/AG-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/AG-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/AG-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/AG-xxxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.SVG,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/AG.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/AG-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/AG-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/AG-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/AG-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/AG-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/AG-xxxhdpi.png"
                     )
                  }
            ),
            CollectionsKt.listOf( 501105 ),
            "^((589562)|(527571)|(527572))",
            "standard",
            CollectionsKt.listOf(new Integer[]{ 4, 8, 12 }),
            CollectionsKt.listOf( 16 ),
            new SecurityCodeRule( "Security Code", CollectionsKt.listOf( 3 ) )
         ),
         new CardBrandDto(
            "MS",
            "Maestro",
            CollectionsKt.listOf(
                  new BrandImageDto[]{
                     new BrandImageDto(
                           IconDensity.SVG,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/MS.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MS-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MS-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MS-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MS-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MS-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MS-xxxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.SVG,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/MS.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MS-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MS-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MS-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MS-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MS-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MS-xxxhdpi.png"
                     )
                  }
            ),
            CollectionsKt.listOf(new Integer[]{ 501059, 557909, 501066, 588729, 501075, 501062,
               501060, 501057, 501056, 501055, 501053, 501043, 501041, 501038, 501028, 501023,
               501021, 501020, 501018, 501016 }),
            null,
            "none",
            CollectionsKt.listOf(new Integer[]{ 4, 8, 12 }),
            CollectionsKt.listOf( 18 ),
            new SecurityCodeRule( "Security Code", CollectionsKt.listOf( 3 ) )
         ),
         new CardBrandDto(
            "MS",
            "Maestro",
            CollectionsKt.listOf(
                  new BrandImageDto[]{
                     new BrandImageDto(
                           IconDensity.SVG,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/MS.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MS-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MS-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MS-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MS-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MS-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MS-xxxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.SVG,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/MS.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MS-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MS-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MS-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MS-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MS-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MS-xxxhdpi.png"
                     )
                  }
            ),
            CollectionsKt.listOf(new Integer[]{ 601782, 508143, 501081, 501080 }),
            null,
            "none",
            CollectionsKt.listOf(new Integer[]{ 4, 8, 12 }),
            CollectionsKt.listOf( 19 ),
            new SecurityCodeRule( "Security Code", CollectionsKt.listOf( 3 ) )
         ),
         new CardBrandDto(
            "MD",
            "Mastercard Débito",
            CollectionsKt.listOf(
                  new BrandImageDto[]{
                     new BrandImageDto(
                           IconDensity.SVG,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/MD.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MD-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MD-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MD-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MD-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MD-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/MD-xxxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.SVG,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/MD.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MD-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MD-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MD-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MD-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MD-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/MD-xxxhdpi.png"
                     )
                  }
            ),
            CollectionsKt.listOf(new Integer[]{ 511309, 514285, 546367, 557648, 511849, 517562,
               528745, 549180, 528733, 551792, 553771, 553777, 553839, 525855 }),
            null,
            "standard",
            CollectionsKt.listOf(new Integer[]{ 4, 8, 12 }),
            CollectionsKt.listOf( 16 ),
            new SecurityCodeRule( "Security Code", CollectionsKt.listOf( 3 ) )
         ),
         new CardBrandDto(
            "LD",
            "Cabal Débito",
            CollectionsKt.listOf(
                  new BrandImageDto[]{
                     new BrandImageDto(
                           IconDensity.SVG,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/LD.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/LD-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/LD-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/LD-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/LD-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/LD-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/LD-xxxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.SVG,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/LD.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/LD-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/LD-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/LD-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/LD-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/LD-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/LD-xxxhdpi.png"
                     )
                  }
            ),
            CollectionsKt.listOf( 604201 ),
            null,
            "standard",
            CollectionsKt.listOf(new Integer[]{ 4, 8, 12 }),
            CollectionsKt.listOf( 16 ),
            new SecurityCodeRule( "Security Code", CollectionsKt.listOf( 3 ) )
         ),
         new CardBrandDto(
            "VD",
            "Visa Débito",
            CollectionsKt.listOf(
                  new BrandImageDto[]{
                     new BrandImageDto(
                           IconDensity.SVG,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/VD.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/VD-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/VD-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/VD-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/VD-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/VD-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/VD-xxxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.SVG,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/VD.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/VD-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/VD-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/VD-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/VD-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/VD-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/VD-xxxhdpi.png"
                     )
                  }
            ),
            CollectionsKt.listOf(
                  new Integer[]{ 453770, 434543, 416679, 448712, 434541, 411199, 423465, 434540,
                     434542, 434538, 423018, 488241, 489634, 434537, 434539, 434536, 427156, 427157,
                     434535, 434534, 434533, 423077, 434532, 434586, 423001, 434531, 411197, 443264,
                     400276, 405069, 405755, 400615, 405896, 402789, 405897, 402914, 406290, 404625,
                     406291, 405515, 406998, 405516, 406999, 405517, 410082, 406375, 410083, 406652,
                     439818, 408515, 444060, 410121, 450412, 410122, 451377, 410123, 463465, 410853,
                     473711, 411849, 473725, 417309, 477051, 421738, 483020, 423623, 428062, 428063,
                     428064, 434795, 437996, 442371, 442548, 444493, 446343, 446347, 451701, 451751,
                     451756, 451757, 451758, 451761, 451763, 451764, 451765, 451766, 451767, 451768,
                     451769, 451770, 451772, 451773, 457596, 457665, 462815, 468508, 473227, 473710,
                     473712, 473713, 473714, 473715, 473716, 473717, 473718, 473719, 473720, 473721,
                     473722, 476520, 477053, 481397, 481501, 481502, 481550, 483002, 483188, 492528,
                     450799, 489412, 499859, 446344, 446345, 446346, 400448 }
            ),
            "^(491580)",
            "standard",
            CollectionsKt.listOf(new Integer[]{ 4, 8, 12 }),
            CollectionsKt.listOf( 16 ),
            new SecurityCodeRule( "Security Code", CollectionsKt.listOf( 3 ) )
         ),
         new CardBrandDto(
            "NJ",
            "Naranja",
            CollectionsKt.listOf(
                  new BrandImageDto[]{
                     new BrandImageDto(
                           IconDensity.SVG,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/NJ.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/NJ-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/NJ-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/NJ-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/NJ-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/NJ-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/NJ-xxxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.SVG,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/NJ.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/NJ-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/NJ-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/NJ-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/NJ-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/NJ-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/NJ-xxxhdpi.png"
                     )
                  }
            ),
            CollectionsKt.listOf( 589562 ),
            null,
            "naranja",
            CollectionsKt.listOf(new Integer[]{ 4, 8, 12 }),
            CollectionsKt.listOf( 16 ),
            new SecurityCodeRule( "Security Code", CollectionsKt.listOf( 3 ) )
         ),
         new CardBrandDto(
            "CO",
            "Cordobesa",
            CollectionsKt.listOf(
                  new BrandImageDto[]{
                     new BrandImageDto(
                           IconDensity.SVG,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/CO.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CO-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CO-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CO-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CO-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CO-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CO-xxxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.SVG,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/CO.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CO-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CO-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CO-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CO-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CO-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CO-xxxhdpi.png"
                     )
                  }
            ),
            CollectionsKt.listOf(new Integer[]{ 542702, 544764, 550073, 528824 }),
            null,
            "standard",
            CollectionsKt.listOf(new Integer[]{ 4, 8, 12 }),
            CollectionsKt.listOf( 16 ),
            new SecurityCodeRule( "Security Code", CollectionsKt.listOf( 3 ) )
         ),
         new CardBrandDto(
            "CM",
            "CMR",
            CollectionsKt.listOf(
                  new BrandImageDto[]{
                     new BrandImageDto(
                           IconDensity.SVG,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/CM.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CM-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CM-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CM-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CM-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CM-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CM-xxxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.SVG,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/CM.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CM-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CM-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CM-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CM-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CM-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CM-xxxhdpi.png"
                     )
                  }
            ),
            CollectionsKt.listOf( 557039 ),
            null,
            "standard",
            CollectionsKt.listOf(new Integer[]{ 4, 8, 12 }),
            CollectionsKt.listOf( 16 ),
            new SecurityCodeRule( "Security Code", CollectionsKt.listOf( 3 ) )
         ),
         new CardBrandDto(
            "CS",
            "Gift Card Cencosud",
            CollectionsKt.listOf(
                  new BrandImageDto[]{
                     new BrandImageDto(
                           IconDensity.SVG,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/CS.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CS-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CS-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CS-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CS-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CS-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           false,
                           "https://static.cardicons.example/images/mobile/input-icons/small/CS-xxxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.SVG,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/CS.svg"
                     ),
                     new BrandImageDto(
                           IconDensity.HDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CS-hdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.LDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CS-ldpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.MDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CS-mdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CS-xhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CS-xxhdpi.png"
                     ),
                     new BrandImageDto(
                           IconDensity.XXXHDPI,
                           true,
                           "https://static.cardicons.example/images/mobile/input-icons/background/small/CS-xxxhdpi.png"
                     )
                  }
            ),
            CollectionsKt.listOf( 501100 ),
            null,
            "standard",
            CollectionsKt.listOf(new Integer[]{ 4, 8, 12 }),
            CollectionsKt.listOf( 16 ),
            new SecurityCodeRule( "Security Code", CollectionsKt.listOf( 3 ) )
         )
      );
   }
}
