/*
 * Plays the package installer's part for the engine: the installer would unpack libpikafish.so and
 * libpikafishnnue.so into the app's nativeLibraryDir. Here nativeLibraryDir is pointed at
 * stubs/pikafish (the stand-in engine) and the placeholder weights are written there when absent:
 * Engine's 8-byte net hash, a line saying what the file stands for, zero padding to 1 MiB.
 */
package phone;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/** 替安装器把引擎"装"进 nativeLibraryDir。*/
public final class EngineInstall {

    private EngineInstall() {}

    /** 照抄 Engine.NET_HASH（包内可见，这里拿不到）。*/
    private static final byte[] NET_HASH = {0x20, 0x2f, (byte) 0xf3, 0x7a, 0x4a, (byte) 0xd3, 0x24, 0x6e};

    public static void install(Context ctx) {
        File dir = new File("stubs/pikafish").getAbsoluteFile();   // Maven 下工作目录即项目根
        ctx.getApplicationInfo().nativeLibraryDir = dir.getPath();
        File net = new File(dir, "libpikafishnnue.so");
        if (net.isFile()) return;
        byte[] b = new byte[1 << 20];
        System.arraycopy(NET_HASH, 0, b, 0, NET_HASH.length);
        byte[] note = ("\nPlaceholder for the Pikafish NNUE weights (pikafish.nnue), written by"
                + " stubs/phone/phone/EngineInstall.java; the stand-in engine does not read it.\n")
                .getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(note, 0, b, NET_HASH.length, note.length);
        try (FileOutputStream o = new FileOutputStream(net)) {
            o.write(b);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
