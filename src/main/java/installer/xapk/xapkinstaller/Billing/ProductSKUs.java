package installer.xapk.xapkinstaller.Billing;

import java.util.Collections;
import java.util.List;

/**
 * Product ids whose purchase grants premium.
 */
public class ProductSKUs {

    public static final List<String> ALL_ENTITLEMENT_SKUS =
            Collections.singletonList("premium_upgrade_one_time_v1");
}
