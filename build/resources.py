#!/usr/bin/env python3
"""Builds what Android's own tools would: the AARs' classes and the resource package.

Run by Maven (generate-sources) with the build directory (target/) after the AARs are copied into
target/aar/:
- each AAR's classes.jar (and libs/*.jar) goes into target/classes;
- each AAR's res/ is copied into target/res/ with the aapt2-only syntax rewritten for Debian's aapt1;
- the ids of the given src/main/java/com/welrotro/release/R.java are pinned for every resource
  that src/main/res defines (target/pins/values/public.xml);
- aapt compiles the manifest and all res/ folders into target/resources.ap_, and its R.java is
  written once per AAR package into target/generated-sources/r (the app's own R.java is given);
- Robolectric's test_config.properties points at the manifest, the package and the assets.
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.abspath(sys.argv[1]) if len(sys.argv) > 1 else os.path.join(ROOT, "target")
MAIN = os.path.join(ROOT, "src", "main")
APP = "com.welrotro.release"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def fresh(path):
    shutil.rmtree(path, ignore_errors=True)
    os.makedirs(path)
    return path


def unpack_classes(aar, classes):
    jars = [os.path.join(aar, "classes.jar")]
    libs = os.path.join(aar, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
    for jar in jars:
        if not os.path.exists(jar):
            continue
        try:
            with zipfile.ZipFile(jar) as z:
                for name in z.namelist():
                    # META-INF/*.kotlin_module must come along: without it Kotlin finds no
                    # top-level function of the jar (viewModelScope, preferencesDataStore...)
                    if (not name.startswith("META-INF/") or name.endswith(".kotlin_module")) \
                            and not name.endswith("/"):
                        z.extract(name, classes)
        except zipfile.BadZipFile:
            pass  # the umbrella AARs of lifecycle carry an empty classes.jar


def macros(res):
    found = {}
    for dirpath, _, files in os.walk(res):
        for f in files:
            if f.endswith(".xml"):
                text = open(os.path.join(dirpath, f), encoding="utf-8").read()
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                    found[m.group(1)] = m.group(2).strip()
    for _ in range(10):
        for k, v in found.items():
            found[k] = re.sub(r"@macro/([\w.]+)", lambda m: found.get(m.group(1), m.group(0)), v)
    return found


def rewrite(text, folder, found):
    if found:
        text = re.sub(r"@macro/([\w.]+)", lambda m: found[m.group(1)], text)
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    if folder.startswith("values"):
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
        text = re.sub(r'<attr format="[^"]*" (name="android:\w+")', r"<attr \1", text)
        text = re.sub(r'(<attr name="android:\w+") format="[^"]*"', r"\1", text)
        text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    if folder.startswith("layout"):
        text = text.replace('"@id/', '"@+id/')
    if folder.startswith("color"):
        text = re.sub(r'\s*android:lStar="[^"]*"', "", text)
    return text


def copy_res(src, dst):
    found = macros(src)
    for folder in os.listdir(src):
        v = re.search(r"-v(\d+)", folder)
        if v and int(v.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for f in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, f), os.path.join(dst, folder, f)
            if f.endswith(".xml"):
                text = rewrite(open(s, encoding="utf-8").read(), folder, found)
                open(d, "w", encoding="utf-8").write(text)
            else:
                shutil.copy(s, d)


def defined(res):
    """(type, R field name) -> resource name, for every resource that the app's res/ defines."""
    kinds = {"string-array": "array", "integer-array": "array", "declare-styleable": "styleable"}
    out = {}
    for folder in os.listdir(res):
        kind = folder.split("-")[0]
        for f in os.listdir(os.path.join(res, folder)):
            if kind != "values":
                out[(kind, f.split(".")[0])] = f.split(".")[0]
                continue
            for e in ET.parse(os.path.join(res, folder, f)).getroot():
                t = e.get("type") if e.tag == "item" else kinds.get(e.tag, e.tag)
                out[(t, e.get("name").replace(".", "_"))] = e.get("name")
    return out


def pins(res, dst):
    """public.xml pinning the given R.java's id of every resource that the app defines."""
    text = open(os.path.join(MAIN, "java", *APP.split("."), "R.java"), encoding="utf-8").read()
    have = defined(res)
    lines = []
    for block in re.finditer(r"class (\w+) \{(.*?)\n    \}", text, re.S):
        kind = block.group(1)
        for field, value in re.findall(r"int (\w+) = (0x[0-9a-f]+);", block.group(2)):
            if kind == "id" and (kind, field) not in have:
                lines.append('  <item type="id" name="%s"/>' % field)
            elif (kind, field) not in have:
                continue
            name = have.get((kind, field), field)
            lines.append('  <public type="%s" name="%s" id="%s"/>' % (kind, name, value))
    os.makedirs(os.path.join(dst, "values"))
    with open(os.path.join(dst, "values", "public.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n%s\n</resources>\n" % "\n".join(lines))


def main():
    classes = os.path.join(T, "classes")
    os.makedirs(classes, exist_ok=True)
    res_root, gen = fresh(os.path.join(T, "res")), fresh(os.path.join(T, "generated-sources", "r"))
    aar_root = fresh(os.path.join(T, "aar-unpacked"))
    packages, res_dirs = set(), []
    for file in sorted(os.listdir(os.path.join(T, "aar"))):
        name, aar = file[:-4], os.path.join(aar_root, file[:-4])
        with zipfile.ZipFile(os.path.join(T, "aar", file)) as z:
            z.extractall(aar)
        unpack_classes(aar, classes)
        manifest = open(os.path.join(aar, "AndroidManifest.xml"), encoding="utf-8").read()
        packages.add(re.search(r'package="([^"]+)"', manifest).group(1))
        if os.path.isdir(os.path.join(aar, "res")) and os.listdir(os.path.join(aar, "res")):
            copy_res(os.path.join(aar, "res"), os.path.join(res_root, name))
            res_dirs.append(os.path.join(res_root, name))
    app_res = os.path.join(MAIN, "res")
    pin_dir = fresh(os.path.join(T, "pins"))
    pins(app_res, pin_dir)
    r_out = fresh(os.path.join(T, "r-aapt"))
    apk = os.path.join(T, "resources.ap_")
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(MAIN, "AndroidManifest.xml"), "-I", FRAMEWORK,
           "-F", apk, "-J", r_out, "-S", app_res, "-S", pin_dir]
    for d in res_dirs:
        cmd += ["-S", d]
    assets = os.path.join(MAIN, "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    subprocess.run(cmd, check=True)
    r_java = open(os.path.join(r_out, "R.java"), encoding="utf-8").read()
    for pkg in sorted(packages - {APP}):
        d = os.path.join(gen, *pkg.split("."))
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, "R.java"), "w", encoding="utf-8") as f:
            f.write(r_java.replace("package %s;" % APP, "package %s;" % pkg, 1))
    config = os.path.join(classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(MAIN, "AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_merged_assets=%s\n" % assets)
        f.write("android_custom_package=%s\n" % APP)


if __name__ == "__main__":
    main()
