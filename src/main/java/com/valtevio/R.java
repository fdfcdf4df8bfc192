package com.valtevio;

public final class R {
  private R() {}

  public static final class raw {
    public static int tesla_energy_gen2_eng_root_ca = 2131886143;
    public static int tesla_energy_gen2_prod_root_ca = 2131886144;
    public static int tesla_product_gen3_root_ca = 2131886145;

    private raw() {}
  }
}
