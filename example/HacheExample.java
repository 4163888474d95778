import com.ixvovia.common.configuration.Configuration;
import com.ixvovia.hache.Hache;

import java.io.File;

/**
 * Reads a value from the configuration, then prints the normalized text and id of the business
 * id given as argument, such as "b=2,a=1".
 */
public class HacheExample {
    public static void main(String[] args) throws Exception {
        Configuration configuration = Configuration.Create.create(new File("configuration.xml"), new File("configuration.properties"));
        System.out.println(configuration.get("greeting") + " (" + configuration.get("application.name") + ")");
        Hache hache = new Hache(args[0]);
        System.out.println(hache + " -> " + hache.toId());
    }
}
