#!/usr/bin/env python3
"""Compiles source trees outside Maven, with Maven's classpath.

  scripts/tree.py report [--out DIR]   compiles all of src/main/java (the exclusion list ignored,
                                       the few files that must stay out left out):
                                       kotlinc over the .kt files with the .java sources, then javac;
                                       prints the errors per part of the plan and in total, and
                                       writes the per-file listing and the compilers' logs to DIR
                                       (default target/fulltree)
  scripts/tree.py report --java-only   the same without kotlinc (faster; Kotlin's classes absent)
  scripts/tree.py exclusions           recomputes excluded-sources.txt: compiles, drops the files
                                       with errors, and repeats until the rest compiles
"""
import collections, os, re, subprocess, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, 'src/main/java')
STUBS = os.path.join(ROOT, 'stubs')
TARGET = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
EXCLUDED = os.path.join(ROOT, 'excluded-sources.txt')
# files that must stay out whatever compiles: the R pieces clash with the R classes that aapt2 makes
# for those libraries; ContractDetailsSubscription.kt is a second copy of
# ContractDetailsSubscription.java; the kotlin/
# facades declare classes that the Kotlin standard library already holds
ALWAYS_OUT = ('androidx/drawerlayout/R$styleable.java', 'androidx/drawerlayout/R$attr.java',
              'androidx/drawerlayout/R$dimen.java', 'androidx/lifecycle/runtime/R$id.java',
              'kotlin/collections/MapsKt.java',
              'kotlin/ranges/RangesKt.java', 'atws/activity/contractdetails2/ContractDetailsSubscription.kt')


def run(cmd, **kw):
    return subprocess.run(cmd, cwd=ROOT, capture_output=True, text=True, **kw)


def classpath():
    """The compile classpath: Maven's dependencies, plus target/classes (the AARs' classes and R)."""
    cp_file = os.path.join(TARGET, 'compile.cp')
    pom = os.path.join(ROOT, 'pom.xml')
    if not os.path.exists(os.path.join(TARGET, 'aars')) or not os.path.exists(cp_file) \
            or os.path.getmtime(cp_file) < os.path.getmtime(pom):
        r = run(['mvn', '-B', '-q', 'initialize', 'dependency:build-classpath',
                 '-Dmdep.outputFile=' + cp_file])
        if r.returncode:
            sys.exit(r.stdout + r.stderr)
    r = run(['flock', os.path.join(TARGET, '.resources.lock'), 'bash', 'scripts/resources.sh',
             TARGET, ROOT, FRAMEWORK])
    if r.returncode:
        sys.exit('resources: ' + r.stdout + r.stderr)
    with open(cp_file) as f:
        return os.path.join(TARGET, 'classes') + ':' + f.read().strip()


def kotlinc_classpath():
    cp_file = os.path.join(TARGET, 'kotlinc.cp')
    if not os.path.exists(cp_file):
        r = run(['mvn', '-B', '-q', '-f', 'scripts/kotlinc-pom.xml', 'dependency:build-classpath',
                 '-Dmdep.outputFile=' + cp_file])
        if r.returncode:
            sys.exit(r.stdout + r.stderr)
    with open(cp_file) as f:
        return f.read().strip()


def lombok(cp):
    return [p for p in cp.split(':') if '/lombok/' in p]


def sources(root):
    out = []
    for d, _, files in os.walk(root):
        for f in files:
            if f.endswith(('.java', '.kt')):
                out.append(os.path.relpath(os.path.join(d, f), root))
    return sorted(out)


def kotlinc(files, cp, out, log):
    """kotlinc over the .kt files among `files` (paths relative to SRC), with every .java of
    `files` as a source; returns {file: [error lines]}."""
    os.makedirs(out, exist_ok=True)
    kts = [os.path.join(SRC, f) for f in files if f.endswith('.kt')]
    errors = collections.defaultdict(list)
    if not kts:
        return errors
    javas = [os.path.join(SRC, f) for f in files if f.endswith('.java')]
    argfile = out + '.args'
    with open(argfile, 'w') as a:
        a.write('\n'.join(['-d', out, '-cp', cp + ':' + out, '-jvm-target', '17', '-no-stdlib',
                           '-no-reflect', '-nowarn', '-Xjdk-release=17',
                           '-Xnullability-annotations=@android.annotation:ignore'] + kts + javas
                          + ([STUBS] if os.path.isdir(STUBS) else [])))
    r = run(['java', '-Xmx6g', '-cp', kotlinc_classpath(),
             'org.jetbrains.kotlin.cli.jvm.K2JVMCompiler', '@' + argfile])
    with open(log, 'w') as f:
        f.write(r.stdout + r.stderr)
    for line in (r.stdout + r.stderr).splitlines():
        m = re.match(r'(?:e: )?(?:file://)?(\S+?\.kt):\d+:\d+:? (?:error: )?', line)
        if m and (line.startswith('e: ') or ': error: ' in line):
            errors[os.path.relpath(os.path.join(ROOT, m.group(1)), SRC)].append(line)
        elif line.startswith('e: ') or line.startswith('error: '):
            errors['(kotlinc)'].append(line)
    if r.returncode and not errors:
        errors['(kotlinc)'].append((r.stdout + r.stderr)[-2000:])
    return errors


def javac(files, cp, kotlin_out, out, log):
    """javac over the .java files among `files`; returns {file: [error blocks]}."""
    os.makedirs(out, exist_ok=True)
    javas = [os.path.join(SRC, f) for f in files if f.endswith('.java')]
    if os.path.isdir(STUBS):
        javas += [os.path.join(STUBS, f) for f in sources(STUBS) if f.endswith('.java')]
    argfile = out + '.args'
    with open(argfile, 'w') as a:
        a.write('\n'.join(['-d', out, '-cp', cp + ':' + kotlin_out, '-processorpath',
                           ':'.join(lombok(cp)), '--release', '17', '-nowarn', '-encoding', 'UTF-8',
                           '-Xmaxerrs', '1000000', '-XDshould-stop.ifError=FLOW'] + javas))
    r = run(['javac', '-J-Xmx6g', '@' + argfile])
    with open(log, 'w') as f:
        f.write(r.stdout + r.stderr)
    errors = collections.defaultdict(list)
    current = None
    for line in (r.stdout + r.stderr).splitlines():
        m = re.match(r'(/\S+?\.java):\d+: error: ', line)
        if m:
            path = m.group(1)
            current = os.path.relpath(path, SRC) if path.startswith(SRC) else os.path.relpath(path, ROOT)
            errors[current].append(line)
        elif re.match(r'(/\S+?\.java):\d+: warning: ', line) or re.match(r'\d+ (errors?|warnings?)$', line):
            current = None
        elif current:
            errors[current][-1] += '\n' + line
    if r.returncode and not errors:
        errors['(javac)'].append((r.stdout + r.stderr)[-2000:])
    return errors


PART_TOP = [('app/ids/', 'res'), ('app/resources/', 'res'), ('app/resources2/', 'res'),
            ('atws/shared/ui/', 'shared-ui'), ('atws/shared/activity/', 'shared-activity'),
            ('atws/shared/', 'shared-rest')]


def part(path):
    for prefix, name in PART_TOP:
        if path.startswith(prefix):
            return name
    bits = path.split('/')
    first = (bits[1] if len(bits) > 1 else bits[0])[0].lower()
    if bits[0] == 'atws':
        if len(bits) > 2 and bits[1] == 'activity':
            return 'activity-a-k' if bits[2][0].lower() <= 'k' else 'activity-l-z'
        return 'atws-rest'
    if bits[0] == 'app':
        return 'app-a-k' if first <= 'k' else 'app-l-z'
    first = bits[0][0].lower()
    if path.startswith(('stubs', '(')):
        return 'build'
    for last, name in (('c', 'core-a-c'), ('l', 'core-d-l'), ('r', 'core-m-r'), ('z', 'core-s-z')):
        if first <= last:
            return name
    return 'core-s-z'


def kotlin_names(files=None):
    """Simple names of the classes that the .kt files declare (top level), with their file facades."""
    names = set()
    for f in sources(SRC) if files is None else files:
        if not f.endswith('.kt'):
            continue
        names.add(os.path.basename(f)[:-3] + 'Kt')
        with open(os.path.join(SRC, f), encoding='utf-8', errors='replace') as fh:
            for line in fh:
                m = re.match(r'(?:(?:public|internal|private|data|sealed|enum|abstract|open|inline|value|'
                             r'annotation|fun|expect|actual)\s+)*(?:class|interface|object)\s+(\w+)', line)
                if m:
                    names.add(m.group(1))
    return names


def caused_by_kotlin(block, knames):
    for m in re.finditer(r'symbol:\s+(?:class|interface|variable|method|static)\s+(\w+)'
                         r'|location:\s+(?:class|interface)\s+(?:[\w.]+\.)?(\w+)'
                         r'|variable \w+ of type (?:[\w.]+\.)?(\w+)'
                         r'|cannot access (?:[\w.]+\.)?(\w+)', block):
        if any(g in knames for g in m.groups() if g):
            return True
    return False


def slot():
    """Holds one of three compile slots (memory: each compiler may take 6 GB) until exit."""
    import fcntl, time
    os.makedirs(TARGET, exist_ok=True)
    while True:
        for i in range(3):
            fh = open(os.path.join(TARGET, f'.slot{i}'), 'w')
            try:
                fcntl.flock(fh, fcntl.LOCK_EX | fcntl.LOCK_NB)
                return fh
            except OSError:
                fh.close()
        time.sleep(5)


def report(out, java_only=False):
    held = slot()
    cp = classpath()
    files = [f for f in sources(SRC) if f not in ALWAYS_OUT]
    os.makedirs(out, exist_ok=True)
    kout = os.path.join(out, 'kotlin-classes')
    kerr = {'(skipped)': ['kotlinc not run']} if java_only else \
        kotlinc(files, cp, kout, os.path.join(out, 'kotlinc.log'))
    absent = set(f for f in files if f.endswith('.kt')) if kerr else set()
    if kerr and not java_only:
        # javac gets the Kotlin classes that compile without the failing .kt files (and the .kt
        # files that import them); the errors counted stay those of the whole tree
        deps, kept, bad = imports_of(files), set(files), [f for f in kerr if f in files]
        for rnd in range(2, 10):
            todo = list(bad)
            while todo:
                f = todo.pop()
                if f in kept:
                    kept.discard(f)
                    todo += [g for g in kept if g.endswith('.kt') and f in deps[g]]
            kout = os.path.join(out, f'kotlin-classes-{rnd}')
            e = kotlinc(sorted(kept), cp, kout, os.path.join(out, f'kotlinc-{rnd}.log'))
            bad = [f for f in e if f in kept]
            if not e:
                absent = set(f for f in files if f.endswith('.kt')) - kept
                break
            if not bad:
                break
    jerr = javac(files, cp, kout if absent != set(f for f in files if f.endswith('.kt')) else os.path.join(out, 'none'),
                 os.path.join(out, 'java-classes'), os.path.join(out, 'javac.log'))
    knames = kotlin_names(absent)
    per_part = collections.defaultdict(lambda: [0, 0, 0])
    rows = []
    kerr.pop('(skipped)', None)
    for f in sorted(set(kerr) | set(jerr)):
        k = len(kerr.get(f, []))
        jk = sum(1 for b in jerr.get(f, []) if caused_by_kotlin(b, knames))
        j = len(jerr.get(f, [])) - jk
        p = part(f)
        per_part[p][0] += k
        per_part[p][1] += j
        per_part[p][2] += jk
        rows.append(f'{f}\t{p}\t{k}\t{j}\t{jk}')
    with open(os.path.join(out, 'files.tsv'), 'w') as fh:
        fh.write('file\tpart\tkotlinc errors\tjavac errors\tjavac errors from absent Kotlin classes\n')
        fh.write('\n'.join(rows) + '\n')
    print(f'{"part":18} {"kotlinc":>8} {"javac":>8} {"javac (Kotlin absent)":>22} {"files":>6}')
    nfiles = collections.Counter(r.split('\t')[1] for r in rows)
    for p in sorted(per_part):
        k, j, jk = per_part[p]
        print(f'{p:18} {k:8} {j:8} {jk:22} {nfiles[p]:6}')
    tk, tj, tjk = (sum(v[i] for v in per_part.values()) for i in range(3))
    print(f'{"total":18} {tk:8} {tj:8} {tjk:22} {len(rows):6}')
    print(f'full-tree errors: {tk + tj} (and {tjk} javac errors that follow from absent Kotlin classes);'
          f' per file: {os.path.relpath(out, ROOT)}/files.tsv, logs: kotlinc.log, javac.log')


def imports_of(files):
    """file -> the project files that it imports by name (a certain dependency)."""
    by_class = {}
    for f in files:
        by_class[f.rsplit('.', 1)[0].replace('/', '.')] = f
    deps = collections.defaultdict(set)
    for f in files:
        with open(os.path.join(SRC, f), encoding='utf-8', errors='replace') as fh:
            for m in re.finditer(r'^import\s+(?:static\s+)?([\w.]+)', fh.read(), re.M):
                name = m.group(1)
                while name and name not in by_class:
                    name = name.rpartition('.')[0]
                if name:
                    deps[f].add(by_class[name])
    return deps


def exclusions():
    cp = classpath()
    files = [f for f in sources(SRC) if f not in ALWAYS_OUT]
    deps = imports_of(files)
    kept = set(files)
    work = os.path.join(TARGET, 'exclusions')
    rnd = 0

    def drop(bad):
        todo = list(bad)
        while todo:
            f = todo.pop()
            if f in kept:
                kept.discard(f)
                todo += [g for g in kept if f in deps[g]]

    while True:
        rnd += 1
        kerr = kotlinc(sorted(kept), cp, os.path.join(work, f'k{rnd}'), os.path.join(work, f'k{rnd}.log'))
        if kerr:
            bad = [f for f in kerr if f in kept]
            if not bad:
                sys.exit('kotlinc failed outside the project files: ' + '\n'.join(sum(kerr.values(), []))[:3000])
            drop(bad)
            print(f'round {rnd}: kotlinc: {len(bad)} files with errors, {len(kept)} kept', flush=True)
            continue
        jerr = javac(sorted(kept), cp, os.path.join(work, f'k{rnd}'), os.path.join(work, f'j{rnd}'),
                     os.path.join(work, f'j{rnd}.log'))
        bad = [f for f in jerr if f in kept]
        if jerr and not bad:
            sys.exit('javac failed outside the project files: ' + '\n'.join(sum(jerr.values(), []))[:3000])
        print(f'round {rnd}: javac: {len(bad)} files with errors, {len(kept) - len(bad)} kept', flush=True)
        if not bad:
            break
        drop(bad)
    out = sorted(set(sources(SRC)) - kept)
    with open(EXCLUDED, 'w') as fh:
        fh.write('\n'.join(out) + '\n')
    print(f'{len(out)} files excluded, {len(kept)} compiled: {os.path.relpath(EXCLUDED, ROOT)}')


if __name__ == '__main__':
    cmd = sys.argv[1] if len(sys.argv) > 1 else ''
    if cmd == 'report':
        args = sys.argv[2:]
        out = os.path.abspath(args[args.index('--out') + 1]) if '--out' in args \
            else os.path.join(TARGET, 'fulltree')
        report(out, '--java-only' in args)
    elif cmd == 'exclusions':
        exclusions()
    else:
        sys.exit(__doc__)
