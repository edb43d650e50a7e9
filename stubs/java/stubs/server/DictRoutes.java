/*
 * Stand-in routes for the offline translation packages: the package list (an XML built from the
 * package folders in stubs/data/offline) and each package's download (a zip built from its folder,
 * honouring a Range request so a paused download resumes).
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class DictRoutes {
    static final String HOST = "fanyiguan.youdao.com";
    static final String LIST_PATH = "/down/offlinedata_101.xml";
    static final String DOWN_PATH = "/down/offdata/";

    private DictRoutes() {
    }

    /** Folder of the package folders; -Dstub.offline.dir overrides it. */
    static File packagesDir() {
        return new File(System.getProperty("stub.offline.dir", "stubs/data/offline"));
    }

    public static List<StubServer.Route> routes() {
        List<StubServer.Route> routes = new ArrayList<>();
        routes.add(DictRoutes::packageList);
        routes.add(DictRoutes::download);
        return routes;
    }

    private static StubServer.Response packageList(StubServer.Request request) throws IOException {
        if (!HOST.equals(request.host) || !LIST_PATH.equals(request.path)) {
            return null;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><offline>");
        xml.append("<downUrl>http://").append(HOST).append(DOWN_PATH).append("</downUrl>");
        xml.append("<imgUrl>http://").append(HOST).append("/down/img/</imgUrl>");
        File[] dirs = packagesDir().listFiles(File::isDirectory);
        if (dirs != null) {
            Arrays.sort(dirs);
            int id = 1;
            for (File dir : dirs) {
                byte[] zip = zip(dir);
                File nameFile = new File(dir, "name.txt");
                String name = nameFile.exists()
                        ? new String(Files.readAllBytes(nameFile.toPath()), StandardCharsets.UTF_8).trim() : dir.getName();
                xml.append("<item n=\"").append(dir.getName()).append("\">")
                        .append("<id>").append(id++).append("</id>")
                        .append("<name>").append(name).append("</name>")
                        .append("<file>").append(dir.getName()).append(".zip</file>")
                        .append("<img>").append(dir.getName()).append(".png</img>")
                        .append("<size>").append(zip.length).append("</size>")
                        .append("<md5>").append(md5(zip)).append("</md5>")
                        .append("<time>").append(dir.lastModified()).append("</time>")
                        .append("<charge>0</charge></item>");
            }
        }
        xml.append("</offline>");
        return new StubServer.Response(200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static StubServer.Response download(StubServer.Request request) throws IOException {
        if (!HOST.equals(request.host) || !request.path.startsWith(DOWN_PATH) || !request.path.endsWith(".zip")) {
            return null;
        }
        String name = request.path.substring(DOWN_PATH.length(), request.path.length() - 4);
        File dir = new File(packagesDir(), name);
        if (name.contains("/") || !dir.isDirectory()) {
            return new StubServer.Response(404, "text/plain", ("no package " + name).getBytes(StandardCharsets.UTF_8));
        }
        byte[] zip = zip(dir);
        String range = request.header("Range");
        // Only a single range of the form bytes=N- or bytes=N-M is handled. A suffix range such as
        // bytes=-500 throws NumberFormatException here, where HTTP sends the last 500 bytes. A
        // start past the end gives 206 with an empty body, where HTTP answers 416.
        if (range != null && range.startsWith("bytes=")) {
            String[] ends = range.substring(6).split("-", -1);
            int from = Integer.parseInt(ends[0].trim());
            int to = ends.length > 1 && !ends[1].trim().isEmpty()
                    ? Math.min(Integer.parseInt(ends[1].trim()), zip.length - 1) : zip.length - 1;
            byte[] part = Arrays.copyOfRange(zip, Math.min(from, zip.length), to + 1);
            return new StubServer.Response(206, "application/zip", part)
                    .header("Content-Range", "bytes " + from + "-" + to + "/" + zip.length);
        }
        return new StubServer.Response(200, "application/zip", zip);
    }

    /** The package folder as a zip: "<name>/", then its direction folders and their files. */
    static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            add(zip, dir, dir.getName() + "/");
        }
        return out.toByteArray();
    }

    private static void add(ZipOutputStream zip, File dir, String path) throws IOException {
        ZipEntry dirEntry = new ZipEntry(path);
        dirEntry.setTime(0);
        zip.putNextEntry(dirEntry);
        zip.closeEntry();
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                add(zip, f, path + f.getName() + "/");
            } else if (!f.getName().equals("name.txt")) {
                ZipEntry entry = new ZipEntry(path + f.getName());
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
