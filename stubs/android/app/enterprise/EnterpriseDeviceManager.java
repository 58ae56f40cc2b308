/*
 * Stand-in for the platform's EnterpriseDeviceManager ("enterprise_policy" system service): only
 * the smart card directory calls, doing the file work on this machine.
 */
package android.app.enterprise;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Stream;

public class EnterpriseDeviceManager {

    /** Creates path owned by uid; mode is read as octal digits, 775 giving rwxrwxr-x. */
    public boolean createSmardCardDirectory(String path, int uid, int mode) {
        Path dir = new File(path).toPath();
        PosixFilePermission[] bits = PosixFilePermission.values();
        Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
        int octal = Integer.parseInt(Integer.toString(mode), 8);
        for (int i = 0; i < 9; i++) {
            if ((octal & (0400 >> i)) != 0) {
                perms.add(bits[i]);
            }
        }
        try {
            Files.createDirectories(dir);
            Files.setPosixFilePermissions(dir, perms);
            Files.setAttribute(dir, "unix:uid", uid);
            return true;
        } catch (IOException | UnsupportedOperationException e) {
            return false;
        }
    }

    /** Removes path and everything under it. */
    public boolean removeSmardCardDirectory(String path) {
        try (Stream<Path> walk = Files.walk(new File(path).toPath())) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            return !new File(path).exists();
        } catch (IOException e) {
            return false;
        }
    }
}
