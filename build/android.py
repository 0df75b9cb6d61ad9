#!/usr/bin/env python3
"""Android part of the Maven build: unpacks the AARs that Maven resolved, merges the manifests,
runs Debian's aapt (v1) over the app's and the AARs' resources, and writes com.landeren.www.R,
the library R classes, the resources .apk and Robolectric's test_config.properties.
Usage: android.py <target dir>"""
import glob, os, re, shutil, subprocess, sys, zipfile

PKG = 'com.landeren.www'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
target = os.path.abspath(sys.argv[1])
base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
work = os.path.join(target, 'android')
gen = os.path.join(target, 'generated-sources', 'r')
shutil.rmtree(work, ignore_errors=True)
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)


def read_list(name):
    p = os.path.join(target, name)
    return [x for x in open(p).read().strip().split(os.pathsep) if x] if os.path.exists(p) else []


def unpack(aar, classes_dir):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(work, 'aar', name)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for m in z.namelist():
                    if not m.startswith('META-INF/') or m.startswith('META-INF/services/') or m.endswith('.kotlin_module'):
                        z.extract(m, classes_dir)
    return out


# aapt v1 does not read some aapt2-era resource forms: rewrite copies of the AARs' resources.
NEW_ATTRS = r'(lStar|fontProviderSystemFontFamily|windowSplashScreen\w*|preferKeepClear|enableOnBackInvokedCallback)'
local_attrs = set()


def rewrite_res(src, dst):
    macros = {}
    for f in glob.glob(os.path.join(src, 'values*', '*.xml')):
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
            macros[m.group(1)] = m.group(2)
    for d in os.listdir(src):
        q = re.search(r'-v(\d+)', d)
        if q and int(q.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(dst, d), exist_ok=True)
        for f in os.listdir(os.path.join(src, d)):
            s_path, d_path = os.path.join(src, d, f), os.path.join(dst, d, f)
            if not f.endswith('.xml'):
                shutil.copy(s_path, d_path)
                continue
            s = open(s_path, encoding='utf-8').read()
            s = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', s)
            s = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), '@null'), s)
            if d.startswith('values'):
                s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
                s = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', s)
                s = re.sub(r'<dimen name="([^"]+)">([-\d.]+%)</dimen>',
                           r'<item type="dimen" format="fraction" name="\1">\2</item>', s)
                s = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', s)
                s = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', s)
                local_attrs.update(re.findall(r'<attr name="android:%s"' % NEW_ATTRS, s))
                s = re.sub(r'<attr name="android:%s"' % NEW_ATTRS, r'<attr name="android_\1"', s)
                s = re.sub(r'<item name="android:%s">[^<]*</item>' % NEW_ATTRS, '', s)
            else:
                s = s.replace('"@id/', '"@+id/')
                s = re.sub(r'\s+android:%s="[^"]*"' % NEW_ATTRS, '', s)
            open(d_path, 'w', encoding='utf-8').write(s)


def merge_manifests(app_manifest, aar_dirs, out):
    s = open(app_manifest, encoding='utf-8').read()
    parts, perms = [], []
    for d in aar_dirs:
        p = os.path.join(d, 'AndroidManifest.xml')
        if not os.path.exists(p):
            continue
        m = open(p, encoding='utf-8').read().replace('${applicationId}', PKG)
        m = re.sub(r'<!--.*?-->', '', m, flags=re.S)
        perms += re.findall(r'<(?:uses-permission|permission)\b[^>]*/>', m)
        app = re.search(r'<application\b[^>]*?(?:/>|>(.*?)</application>)', m, re.S)
        if app and app.group(1):
            parts.append(re.sub(r'\s+tools:\w+="[^"]*"', '', app.group(1)))
    have = set(re.findall(r'android:name="([^"]+)"', s))
    perms = [p for p in dict.fromkeys(perms) if re.search(r'android:name="([^"]+)"', p).group(1) not in have]
    # One element per component name, its children gathered from every AAR (the package manager keeps only one,
    # and Firebase's ComponentDiscoveryService lists each library's registrars in that library's manifest).
    body, kids = ''.join(parts), {}
    comp = r'<(service|provider|receiver)\b([^>]*?android:name="([^"]+)"[^>]*?)(?:/>|>(.*?)</\1>)'
    for m in re.finditer(comp, body, re.S):
        kids.setdefault(m.group(3), []).append(m.group(4) or '')
    body = re.sub(comp, lambda m: '<%s%s>%s</%s>' % (m.group(1), m.group(2), ''.join(kids.pop(m.group(3))), m.group(1))
                  if m.group(3) in kids else '', body, flags=re.S)
    s = s.replace('</application>', body + '</application>', 1)
    s = re.sub(r'(<application\b)', '\n'.join(perms) + r'\n\1', s, count=1)
    if 'xmlns:tools' not in s:
        s = s.replace('<manifest ', '<manifest xmlns:tools="http://schemas.android.com/tools" ', 1)
    open(out, 'w', encoding='utf-8').write(s)


classes = os.path.join(target, 'classes')
test_classes = os.path.join(target, 'test-classes')
main_aars = read_list('aars.txt')
aar_dirs = [unpack(a, classes) for a in main_aars]
for a in read_list('test-aars.txt'):
    if a not in main_aars:
        unpack(a, test_classes)

res_dirs = []
for d in aar_dirs:
    if os.path.isdir(os.path.join(d, 'res')) and os.listdir(os.path.join(d, 'res')):
        dst = os.path.join(work, 'res', os.path.basename(d))
        rewrite_res(os.path.join(d, 'res'), dst)
        res_dirs.append(dst)

extra = os.path.join(work, 'res', 'local-attrs')
os.makedirs(os.path.join(extra, 'values'))
open(os.path.join(extra, 'values', 'attrs.xml'), 'w').write('<resources>%s</resources>' % ''.join(
    '<attr name="android_%s" format="float|reference|string|boolean"/>' % a for a in sorted(local_attrs)))
res_dirs.append(extra)

manifest = os.path.join(work, 'AndroidManifest.xml')
merge_manifests(os.path.join(base, 'src', 'main', 'AndroidManifest.xml'), aar_dirs, manifest)
assets = os.path.join(base, 'src', 'main', 'assets')
if not os.path.isdir(assets):
    assets = os.path.join(work, 'assets')
    os.makedirs(assets)
apk = os.path.join(work, 'resources.ap_')
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest,
       '-I', FRAMEWORK, '-S', os.path.join(base, 'src', 'main', 'res')]
for d in res_dirs:
    cmd += ['-S', d]
cmd += ['-A', assets, '-J', gen, '-F', apk]
if subprocess.run(cmd).returncode != 0:
    sys.exit(1)

# Library R classes extend the app R's nested classes: the JVM finds their fields there.
r_java = os.path.join(gen, *PKG.split('.'), 'R.java')
r = open(r_java).read().replace('public static final class', 'public static class')
open(r_java, 'w').write(r)
kinds = re.findall(r'public static class (\w+) \{', r)
for d in aar_dirs:
    txt = os.path.join(d, 'R.txt')
    if not os.path.exists(txt) or not os.path.getsize(txt):
        continue
    lib = re.search(r'package="([^"]+)"', open(os.path.join(d, 'AndroidManifest.xml')).read()).group(1)
    if lib == PKG:
        continue
    out = os.path.join(gen, *lib.split('.'), 'R.java')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    body = ''.join('    public static final class %s extends %s.R.%s {}\n' % (k, PKG, k) for k in kinds)
    open(out, 'w').write('package %s;\n\npublic final class R {\n%s}\n' % (lib, body))

os.makedirs(os.path.join(test_classes, 'com', 'android', 'tools'), exist_ok=True)
with open(os.path.join(test_classes, 'com', 'android', 'tools', 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\n'
            'android_custom_package=%s\n' % (manifest, assets, apk, PKG))
