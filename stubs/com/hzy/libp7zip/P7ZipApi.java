// Stand-in for P7Zip's com.hzy.libp7zip.P7ZipApi: runs Debian's /usr/bin/7z.
package com.hzy.libp7zip;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class P7ZipApi {
    /**
     * command: a 7z command line ("7z a -t7z 'out.7z' 'in1' 'in2'"); split like a shell: on blanks,
     * a part in '...' or "..." stays whole. Returns 7z's exit code (0 ok), -1 when it could not run.
     */
    public static int executeCommand(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder arg = null;
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote == 0 && (c == '\'' || c == '"') || c == quote) {
                quote = quote == 0 ? c : 0;
                if (arg == null) arg = new StringBuilder();
            } else if (Character.isWhitespace(c) && quote == 0) {
                if (arg != null) args.add(arg.toString());
                arg = null;
            } else {
                if (arg == null) arg = new StringBuilder();
                arg.append(c);
            }
        }
        if (arg != null) args.add(arg.toString());
        if (!args.isEmpty() && args.get(0).equals("7z")) args.remove(0);
        args.add(0, "/usr/bin/7z");
        try {
            Process p = new ProcessBuilder(args).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            p.getOutputStream().close();
            return p.waitFor();
        } catch (IOException | InterruptedException e) {
            return -1;
        }
    }
}
