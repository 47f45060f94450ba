#!/usr/bin/env python3
"""Prepares what plain Maven cannot do for an Android app built on the JVM.

1. Fetches the androidx artifacts listed in build/android-deps.txt (resolved once, highest version
   wins) with Maven, takes each AAR's classes.jar and res/, and installs the jars into the local
   repository under app.welvabex.deps, listed by the poms app.welvabex.deps:main:1 and :test:1.
2. Compiles the app's resources with aapt (R sources for the app and every AAR package, and the
   resource package Robolectric loads) and writes Robolectric's test_config.properties.
"""
import hashlib, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "target", "android")
GROUP = "app.welvabex.deps"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
POM = """<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><packaging>{p}</packaging>
<dependencies>{deps}</dependencies></project>
"""


def dep(g, a, v, t="jar", extra=""):
    return f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}</type>{extra}</dependency>"


def install(repo, a, v, packaging, deps="", jar=None):
    folder = os.path.join(repo, *GROUP.split("."), a, v)
    os.makedirs(folder, exist_ok=True)
    if jar:
        shutil.copyfile(jar, os.path.join(folder, "jar.tmp"))
        os.replace(os.path.join(folder, "jar.tmp"), os.path.join(folder, f"{a}-{v}.jar"))
    with open(os.path.join(folder, f"{a}-{v}.pom"), "w") as f:
        f.write(POM.format(g=GROUP, a=a, v=v, p=packaging, deps=deps))


def fetch(entries):
    """Downloads every listed artifact, without its own dependencies, and installs the jars."""
    fetch_dir = os.path.join(OUT, "fetch")
    os.makedirs(fetch_dir, exist_ok=True)
    none = "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>"
    deps = "".join(dep(g, a, v, t, none) for _, g, a, v, t in entries)
    with open(os.path.join(fetch_dir, "pom.xml"), "w") as f:
        f.write(POM.format(g=GROUP, a="fetch", v="1", p="pom", deps=deps))
    libs = os.path.join(fetch_dir, "libs")
    # The same run names the local repository Maven uses, where the jars are installed.
    repo = subprocess.run(["mvn", "-q", "-B", "-f", os.path.join(fetch_dir, "pom.xml"),
                           "org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies",
                           "-Dmdep.prependGroupId=true", "-DoutputDirectory=" + libs,
                           "org.apache.maven.plugins:maven-help-plugin:3.4.0:evaluate",
                           "-Dexpression=settings.localRepository", "-DforceStdout"],
                          check=True, capture_output=True, text=True).stdout
    repo = re.sub(r"\x1b\[[0-9;]*m", "", repo).strip().splitlines()[-1]
    shutil.rmtree(os.path.join(OUT, "res"), ignore_errors=True)
    packages, listed = [], {"main": "", "test": ""}
    for scope, g, a, v, t in entries:
        name = f"{g}.{a}"
        source = os.path.join(libs, f"{g}.{a}-{v}.{t}")
        jar = source
        if t == "aar":
            jar = os.path.join(OUT, "jars", name + ".jar")
            os.makedirs(os.path.dirname(jar), exist_ok=True)
            with zipfile.ZipFile(source) as aar:
                names = aar.namelist()
                if "classes.jar" not in names:
                    continue
                with open(jar, "wb") as f:
                    f.write(aar.read("classes.jar"))
                manifest = aar.read("AndroidManifest.xml").decode()
                package = re.search(r'package="([^"]+)"', manifest).group(1)
                if any(n.startswith("res/") and not n.endswith("/") for n in names):
                    res = os.path.join(OUT, "res", name)
                    for n in names:
                        if n.startswith("res/") and not n.endswith("/"):
                            target = os.path.join(res, n[4:])
                            os.makedirs(os.path.dirname(target), exist_ok=True)
                            with open(target, "wb") as f:
                                f.write(aar.read(n))
                    packages.append(package)
        install(repo, name, v, "jar", jar=jar)
        listed[scope] += dep(GROUP, name, v)
    for scope, deps in listed.items():
        install(repo, scope, "1", "pom", deps)
    with open(os.path.join(OUT, "packages.txt"), "w") as f:
        f.write("\n".join(sorted(set(packages))))
    return repo


def framework_attrs():
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"android:attr/(\w+):", dump))


def rewrite_res(attrs):
    """aapt of API 29 reads no newer resources: drops -vNN folders above 29, and newer attributes."""
    res = os.path.join(OUT, "res")
    for lib in os.listdir(res):
        for folder in os.listdir(os.path.join(res, lib)):
            path = os.path.join(res, lib, folder)
            version = re.search(r"-v(\d+)$", folder)
            if version and int(version.group(1)) > 29:
                shutil.rmtree(path)
                continue
            for file in os.listdir(path):
                if not file.endswith(".xml"):
                    continue
                full = os.path.join(path, file)
                with open(full, encoding="utf-8") as f:
                    text = f.read()
                new = re.sub(r"<id name=", '<item type="id" name=', text)
                new = re.sub(r'\s+android:(\w+)="[^"]*"',
                             lambda m: m.group(0) if m.group(1) in attrs else "", new)
                new = re.sub(r'<attr name="android:(\w+)"\s*/>|<item name="android:(\w+)"[^>]*>[^<]*</item>',
                             lambda m: m.group(0) if (m.group(1) or m.group(2)) in attrs else "", new)
                if new != text:
                    with open(full, "w", encoding="utf-8") as f:
                        f.write(new)


def resources():
    with open(os.path.join(OUT, "packages.txt")) as f:
        packages = f.read().split()
    res = os.path.join(OUT, "res")
    generated = os.path.join(ROOT, "target", "generated-sources", "r")
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
               "-S", os.path.join(ROOT, "src/main/res")]
    for lib in sorted(os.listdir(res)):
        command += ["-S", os.path.join(res, lib)]
    command += ["-A", os.path.join(ROOT, "src/main/assets"), "--extra-packages", ":".join(packages),
                "-J", generated, "-F", os.path.join(OUT, "resources.ap_")]
    subprocess.run(command, check=True)
    config = os.path.join(OUT, "test-config", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_resource_apk={OUT}/resources.ap_\n"
                f"android_merged_manifest={ROOT}/src/main/AndroidManifest.xml\n"
                "android_custom_package=app.welvabex\n")


def main():
    with open(os.path.join(ROOT, "build", "android-deps.txt")) as f:
        listing = f.read()
    entries = [[line.split()[0]] + line.split()[1].split(":") for line in listing.splitlines() if line.strip()]
    stamp = os.path.join(OUT, "deps.stamp")
    digest = hashlib.sha256(listing.encode()).hexdigest()
    done, _, repo = (open(stamp).read() if os.path.exists(stamp) else "").partition("\n")
    if done != digest or not os.path.exists(os.path.join(repo, *GROUP.split("."), "test", "1", "test-1.pom")):
        repo = fetch(entries)
        rewrite_res(framework_attrs())
        with open(stamp, "w") as f:
            f.write(digest + "\n" + repo)
    resources()


if __name__ == "__main__":
    sys.exit(main())
