// Build step: copies the entries of each AAR's classes.jar into the output directory,
// as Maven puts no AAR on a class path. Args: output directory, AAR paths joined by the path separator.
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class AarClasses {
    public static void main(String[] args) throws Exception {
        Path out = Path.of(args[0]);
        // With no second argument the loop has nothing to visit and nothing is copied; empty
        // names, such as a leading, trailing or doubled separator gives, are skipped below.
        for (String aar : args.length > 1 ? args[1].split(File.pathSeparator) : new String[0]) {
            if (aar.isEmpty()) continue;
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry classes = zip.getEntry("classes.jar");
                // An AAR without a classes.jar entry adds nothing.
                if (classes == null) continue;
                try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(classes))) {
                    for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                        if (e.isDirectory()) continue;
                        Path target = out.resolve(e.getName());
                        Files.createDirectories(target.getParent());
                        // Files.copy stops at the end of the current entry, since ZipInputStream
                        // reports end of stream there; a class present in two AARs ends up as the
                        // copy from the later one in the list.
                        Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
