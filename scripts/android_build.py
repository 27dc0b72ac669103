#!/usr/bin/env python3
"""Android steps of the Maven build (run by exec-maven-plugin at generate-sources).

1. Unpacks each AndroidX AAR that copy-dependencies put in target/aars/{main,test} once, and
   unzips its classes.jar (and libs/*.jar) into target/classes or target/test-classes, which
   are on every class path.
2. Runs Debian's aapt over src/main/res and the AARs' res: R.java for the app and
   target/resources.ap_ for Robolectric. Each library with an R.txt gets an R class of its own
   package whose fields point at the app's merged R.
3. Writes com/android/tools/test_config.properties, which Robolectric reads.
Skipped when nothing changed since the last run (target/android.stamp).
"""
import hashlib, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
APP = "bo.cotel.sipwisemobile"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
RES = os.path.join(ROOT, "src/main/res")
ASSETS = os.path.join(ROOT, "src/main/assets")
GEN = os.path.join(T, "generated-sources/r")


def stamp():
    h = hashlib.sha1()
    for base in (os.path.join(T, "aars/main"), os.path.join(T, "aars/test"), RES, ASSETS, MANIFEST, __file__):
        for d, _, files in sorted(os.walk(base)) if os.path.isdir(base) else [(os.path.dirname(base), [], [os.path.basename(base)])]:
            for f in sorted(files):
                p = os.path.join(d, f)
                h.update(p.encode())
                h.update(str(os.path.getmtime(p)).encode())
    return h.hexdigest()


def unpack(aar, into):
    out = os.path.join(T, "aars/x", os.path.basename(aar)[:-4])
    if not os.path.isdir(out):
        zipfile.ZipFile(aar).extractall(out)
    jars = [os.path.join(out, "classes.jar")]
    libs = os.path.join(out, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
    for j in jars:
        if os.path.isfile(j):
            with zipfile.ZipFile(j) as z:
                for n in z.namelist():
                    if n.endswith(".class") and not n.startswith("META-INF/") or n.endswith(".kotlin_module"):
                        z.extract(n, into)
    return out


def fix_res(res):
    """Debian's aapt reads older resource files: <id name=""/> and android:lStar are rewritten."""
    for d, _, files in os.walk(res):
        for f in files:
            if not (f.endswith(".xml") and os.path.basename(d).startswith("values")):
                continue
            p = os.path.join(d, f)
            s = open(p, encoding="utf-8").read()
            n = re.sub(r"<id name=", '<item type="id" name=', s)
            n = re.sub(r"<item type=\"id\" name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', n)
            n = "\n".join(l for l in n.split("\n") if "android:lStar" not in l)
            if n != s:
                open(p, "w", encoding="utf-8").write(n)


def lib_r(pkg, rtxt, app_r):
    classes = {}
    for line in open(rtxt, encoding="utf-8"):
        parts = line.split()
        if len(parts) < 3:
            continue
        jtype, rtype, name = parts[0], parts[1], parts[2]
        if name in app_r.get(rtype, ()):
            classes.setdefault(rtype, set()).add((jtype, name))
    src = [f"package {pkg};", "", "public final class R {"]
    for rtype, fields in sorted(classes.items()):
        src.append(f"    public static final class {rtype} {{")
        for jtype, name in sorted(fields):
            src.append(f"        public static final {jtype} {name} = {APP}.R.{rtype}.{name};")
        src.append("    }")
    src.append("}")
    d = os.path.join(GEN, *pkg.split("."))
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, "R.java"), "w", encoding="utf-8").write("\n".join(src) + "\n")


def main():
    os.makedirs(T, exist_ok=True)
    st = os.path.join(T, "android.stamp")
    now = stamp()
    if os.path.isfile(st) and open(st).read() == now and os.path.isdir(GEN):
        return 0
    classes, test_classes = os.path.join(T, "classes"), os.path.join(T, "test-classes")
    main_aars = sorted(os.listdir(os.path.join(T, "aars/main")))
    res_dirs, libs = [], {}
    for aar in main_aars:
        out = unpack(os.path.join(T, "aars/main", aar), classes)
        if os.path.isdir(os.path.join(out, "res")):
            fix_res(os.path.join(out, "res"))
            res_dirs.append(os.path.join(out, "res"))
        m = re.search(r'package="([^"]+)"', open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read())
        if m and os.path.isfile(os.path.join(out, "R.txt")):
            libs.setdefault(m.group(1), []).append(os.path.join(out, "R.txt"))
    for aar in sorted(os.listdir(os.path.join(T, "aars/test"))):
        if aar not in main_aars:
            unpack(os.path.join(T, "aars/test", aar), test_classes)

    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", MANIFEST, "-S", RES]
    for r in res_dirs:
        cmd += ["-S", r]
    cmd += ["-I", FRAMEWORK, "--min-sdk-version", "24", "-J", GEN, "-F", os.path.join(T, "resources.ap_")]
    if os.path.isdir(ASSETS):
        cmd += ["-A", ASSETS]
    subprocess.run(cmd, check=True)

    app_r = {}
    rjava = open(os.path.join(GEN, *APP.split("."), "R.java"), encoding="utf-8").read()
    for block in re.finditer(r"public static final class (\w+) \{(.*?)\n    \}", rjava, re.S):
        app_r[block.group(1)] = set(re.findall(r"public static final int(?:\[\])? (\w+)", block.group(2)))
    for pkg, rtxts in libs.items():
        if pkg != APP:
            merged = os.path.join(T, "aars", pkg + ".R.txt")
            with open(merged, "w", encoding="utf-8") as o:
                for r in rtxts:
                    o.write(open(r, encoding="utf-8").read())
            lib_r(pkg, merged, app_r)

    cfg = os.path.join(test_classes, "com/android/tools")
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={MANIFEST}\n")
        f.write(f"android_resource_apk={os.path.join(T, 'resources.ap_')}\n")
        f.write(f"android_merged_assets={ASSETS}\n")
        f.write(f"android_custom_package={APP}\n")
    open(st, "w").write(now)
    return 0


if __name__ == "__main__":
    sys.exit(main())
